/*
 * Screen for editing favorite categories: a RecyclerView lists DataContext's favGroups, and each
 * row can be renamed, deleted or dragged to a new position. The add button creates a new category,
 * up to the app's limit. Each edit updates the shared FavGroupRoot in place and sets the changed
 * flag. That flag becomes one DataContext.refresh call when the fragment pauses, is hidden or
 * navigates up. New and renamed categories go through a dialog whose OK handler rejects empty
 * names and names that duplicate another category, ignoring case.
 */
package dravedex.acupoint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import easy.fw.FragmentBase;
import easy.lib.FA;

import dravedex.acupoint.ui.MainActivityBase;

import ethan.app.acupointsbase.R;

import ui.menu.ProductGroup;
import ui.menu.Ticker;

public class FavEditorFragment extends FragmentBase implements View.OnClickListener
{
	private boolean isDragEnabled() { return true; }

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private RecyclerView.Adapter adapter;

	ItemTouchHelper itemTouchHelper;

	/**
	 * Set by moves, deletes and name saves, and cleared only after saveChanges has refreshed the
	 * DataContext, so repeated pauses refresh at most once per batch of edits.
	 */
	private boolean changed = false;
	private void markChanged(){ logger.trace(); changed = true; }
	private void saveChanges()
	{
		logger.enterf("is changed: %b", changed);
		if(changed)
		{
			// refresh is the single point where all edits since the last save are committed.
			DataContext.getInstance().refresh();
			changed = false;
		}

		logger.leave();
	}

	@Override
	public void onDestroyView()
	{
		logger.enter();

		if(recyclerView != null)
		{
			// The animator and adapter are detached from the list before the references are
			// dropped, so the list no longer holds the adapter once the view is gone.
			recyclerView.setItemAnimator(null);

			recyclerView.setAdapter(null);

			recyclerView = null;
		}

		adapter = null;
		layoutManager = null;

		super.onDestroyView();

		logger.leave();
	}

	@Override
	public void onPause()	{
		super.onPause();
		// Leaving the screen in any way that pauses it commits pending edits.
		saveChanges();
		logger.trace();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		logger.trace();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		logger.enter();

		getView().findViewById(R.id.btn_add).setOnClickListener(this);

		this.recyclerView = getView().findViewById(R.id.recycler_view);

		this.layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

		// Kept as a typed local so the drag callback can reach the adapter's group and notify it
		// without casting the field.
		final FavCategoryAdapter categoryAdapter = new FavCategoryAdapter();
		this.adapter = categoryAdapter;

		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setAdapter(adapter);

		DividerItemDecoration decoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
		decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
		recyclerView.addItemDecoration(decoration);

		if(isDragEnabled())
		{
			ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback()
			{
				@Override
				public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
				{
					// Only dragging is enabled, in all four directions; no swipe flags are set, so
					// onSwiped has nothing to handle.
					return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
							ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
				}

				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
				{
					FavGroupRoot group = categoryAdapter.group;
					// The model is swapped before notifyItemMoved so the adapter positions and the
					// group order agree. Returning true accepts the move, and each step of a drag
					// repeats this one-slot swap.
					group.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());

					categoryAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

					markChanged();
					return true;
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
				{
					// empty
				}
			};

			this.itemTouchHelper = new ItemTouchHelper(callback);

			itemTouchHelper.attachToRecyclerView(recyclerView);
		}

		logger.leave();
	}

	@Override
	public boolean goUp()
	{
		logger.enter();
		saveChanges();
		// Saves first so the favorites view opened next shows the edited list.
		MainActivityBase.instance.openGroup(DataContext.getInstance().favGroups);

		logger.leave();
		return true;
	}

	@Override
	public boolean isTitleEnabled() {
		return true;
	}

	@Override
	public String getTitle() {
		return "Edit Favorite Categories";
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		logger.enter();

		super.onHiddenChanged(hidden);

		if(hidden)
		{
			saveChanges();
		}

		logger.leave();
	}

	void showEditDialog(ProductGroup group, boolean isNew)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// group is the category being edited, or, when isNew is true, a fresh one from newGroup
		// that is not yet in favGroups.
		builder.setTitle(isNew? "Enter name for new category" : "Edit name of the category");

		View inputView = getActivity().getLayoutInflater().inflate(R.layout.dialog_category_name, null);
		EditText txtName = inputView.findViewById(R.id.edit_name);
		txtName.setText(group != null? group.name : "");

		builder.setView(inputView);

		// Set up the buttons
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveCategoryName(txtName, group, isNew, dialog, which));
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> noOp(dialog, which));

		// OK is rebound once shown, so an empty or taken name keeps the dialog and its text open.
		AlertDialog nameDialog = builder.show();
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				v -> saveCategoryName(txtName, group, isNew, nameDialog, DialogInterface.BUTTON_POSITIVE));
	}

	private static void noOp(DialogInterface dialog, int which) {
		// Do nothing
	}

	private void saveCategoryName(EditText txtName, ProductGroup group, boolean isNew, DialogInterface dialog, int which) {
		// The name is trimmed, so "  " counts as empty; a toast is shown and the dialog stays
		// open.
		String text = txtName.getText().toString().trim();
		if(text.length() == 0)
		{
			Toast.makeText(getContext(), "Category name cannot be empty!", Toast.LENGTH_LONG).show();
			return;
		}

		// No duplication of name
		boolean uniqueName = true;
		for(ProductGroup pg : DataContext.getInstance().favGroups.toList())
		{
			// Names are compared, ignoring case, with every category except the one being edited.
			// With "Pain" present, a new "pain" is rejected, but renaming "Pain" to "PAIN" passes
			// because pg == group.
			if(pg.name.equalsIgnoreCase(text) && pg != group)
			{
				uniqueName = false;
				break;
			}
		}

		if(!uniqueName) {
			Toast.makeText(getContext(), "A favorite category with similar name already exist!", Toast.LENGTH_LONG).show();
			txtName.requestFocus();
			return;
		}

		// For a new group the name is set before addGroup, so the group is cached with its final
		// name.
		group.name = text;

		// Save the name, and add a new category to the favorites
		if(isNew) DataContext.getInstance().favGroups.addGroup(group);

		dialog.dismiss();
		// notifyDataSetChanged redraws the whole list, which covers both an added row and a
		// renamed one.
		adapter.notifyDataSetChanged();
		markChanged();
	}

	@Override
	public void onClick(View v)
	{
		logger.enterf("%s", v);

		if(v.getId() == R.id.btn_add)
		{
			Ticker appInstance = EthanAppBase.getInstanceFrom(null);
			// The limit comes from the application through the Ticker interface. With 5 allowed
			// and 5 present, size >= limit holds, so the app's limit callback runs and no dialog
			// opens.
			long limit = appInstance.getMaxFavCategories();

			if (DataContext.getInstance().favGroups.size() >= limit)
			{
				FA.logUsageCategory("edit_bookmark", "exceed_limit");
				logger.warnf("Exceed the limit of maximum favorite categories: %d", limit);

				appInstance.onFavCategoryLimitReached();
			}
			else
			{
				// newGroup does not add the group. It joins favGroups only when OK is pressed with
				// a valid name, so cancelling leaves no empty category.
				showEditDialog(DataContext.getInstance().favGroups.newGroup(""), true);
			}
		}

		logger.leave();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.trace();
		return inflater.inflate(R.layout.fragment_fav_editor, container, false);	// Return a fg layout for main view
	}

	final class FavCategoryAdapter extends RecyclerView.Adapter<FavCategoryAdapter.CategoryViewHolder>
	{
		/**
		 * The same FavGroupRoot object that the drag callback swaps and deletes from, read once
		 * when the adapter is created.
		 */
		FavGroupRoot group = DataContext.getInstance().favGroups;

		public FavCategoryAdapter()
		{
			super();
			// Stable ids come from the group ids, which newGroup keeps distinct, so the list can
			// track rows across moves.
			setHasStableIds(true);
		}

		//@return The total number of items in this adapter.
		@Override
		public int getItemCount() {
			return DataContext.getInstance().favGroups.size();
		}

		@Override
		public long getItemId(int position)
		{
			return group.get(position).id;
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the same layout.
			return 0;
		}

        private void onDeleteClicked(ProductGroup pg, View v)
        {
            // Removes the category from the shared root, then redraws all rows because the
            // positions after the deleted one shift.
            group.remove(pg);
            adapter.notifyDataSetChanged();

            markChanged();
        }

        private void onEditClicked(ProductGroup g, View v)
        {
            showEditDialog(g, false);
        }

        private boolean onDragHandleTouch(CategoryViewHolder holder, View v, MotionEvent evt)
        {
            // Dragging starts as soon as the handle is pressed; returning false leaves the touch
            // event unconsumed.
            if(evt.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                // request to move
                itemTouchHelper.startDrag(holder);
            }

            return false;
        }

		//@param position Position of the item whose data we want within the adapter's data set.
		@Override
		public void onBindViewHolder(final CategoryViewHolder holder, int position)
		{
			logger.enterf("position: %d", position);

			final ProductGroup pg = group.get(position);
			holder.title.setText(pg.name);

			// Listeners are rebound on each bind because holders are recycled and must act on the
			// category now shown at this position.
			holder.deleteButton.setOnClickListener((v) -> onDeleteClicked(pg, v));
			holder.editButton.setOnClickListener((v) -> onEditClicked(pg, v));
			holder.dragHandle.setOnTouchListener((v, e) -> onDragHandleTouch(holder, v, e));

			logger.leave();
		}

		//@param parent The ViewGroup into which the new View will be added after it is bound to an adapter position.
		@Override
		public CategoryViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fav_category, parent, false);

			return new CategoryViewHolder(v);
		}


		class CategoryViewHolder extends RecyclerView.ViewHolder
		{
			View root;
			TextView title;
			View dragHandle;

			View deleteButton;
			View editButton;

			/**
			 * Child views are looked up once per holder, not on each bind.
			 */
			public CategoryViewHolder(View itemView)
			{
				super(itemView);

				root = itemView.findViewById(R.id.item_root);
				title = itemView.findViewById(R.id.title);
				dragHandle = itemView.findViewById(R.id.drag_handle);

				deleteButton = itemView.findViewById(R.id.btn_delete);
				editButton = itemView.findViewById(R.id.btn_edit);
			}
		}
	}
}
