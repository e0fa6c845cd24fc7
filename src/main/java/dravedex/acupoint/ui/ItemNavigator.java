/*
 * Builds a five-cell navigation strip (left, right, above, below, middle) inside a given layout
 * and turns a click on any cell into a Direction passed to one listener. attach must run before
 * any bind call, because it creates the cells, and setListener must run before the first click,
 * because dispatch calls the listener directly. bindLinear shows the left, right and middle cells
 * and hides above and below; bindGrid shows the four neighbours and hides the middle. Each cell
 * shows an item's name, optionally with a subtitle above it, or "n/a" when it has no item.
 */
package dravedex.acupoint.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import easy.lib.CommonUtil;

import dravedex.acupoint.EthanAppBase;

import ethan.app.acupointsbase.R;

import model.AcupointItem;
import model.BaseItem;

public class ItemNavigator {
    /**
     * Receives each click as a Direction; ItemViewerFragment supplies it through setListener.
     */
    interface NavigationListener {
        void onDirection(Direction direction);
    }

    /**
     * Calls the listener without a null check, so setListener must have been called before any
     * cell can be clicked.
     */
    private void dispatch(Direction direction) {
        listener.onDirection(direction);
    }

    public enum Direction {
        Middle, Left, Right, Above, Bellow;
    }

    private void onMiddleClick(View view) {
        dispatch(Direction.Middle);
    }

    private void onLeftClick(View v) {
        dispatch(Direction.Left);
    }

    private void onRightClick(View v) {
        dispatch(Direction.Right);
    }

    private void onAboveClick(View v) {
        dispatch(Direction.Above);
    }

    private void onBelowClick(View v) {
        dispatch(Direction.Bellow);
    }

    /**
     * All cells stay null until attach runs, so bindLinear and bindGrid need attach to have been
     * called first.
     */
    private NavCell leftCell;
    private NavCell rightCell;
    private NavCell aboveCell;
    private NavCell belowCell;
    private NavCell middleCell;

    /**
     * Inflates with a null root, so the strip is given full width and wrap-content height
     * explicitly when added. Returns this so calls can be chained.
     */
    public ItemNavigator attach(LinearLayout layout) {
        View stripView = LayoutInflater.from(layout.getContext()).inflate(
                R.layout.m, null);
        layout.addView(stripView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each cell wraps a sub-view found by id in the strip; the click handlers below are bound
        // to these same views.
        leftCell = new NavCell(stripView.findViewById(ethan.app.acupointsbase.R.id.e));
        rightCell = new NavCell(stripView.findViewById(ethan.app.acupointsbase.R.id.f));
        aboveCell = new NavCell(stripView.findViewById(ethan.app.acupointsbase.R.id.b));
        belowCell = new NavCell(stripView.findViewById(ethan.app.acupointsbase.R.id.c));
        middleCell = new NavCell(stripView.findViewById(ethan.app.acupointsbase.R.id.d));
        leftCell.getView().setOnClickListener(this::onLeftClick);
        rightCell.getView().setOnClickListener(this::onRightClick);
        aboveCell.getView().setOnClickListener(this::onAboveClick);
        belowCell.getView().setOnClickListener(this::onBelowClick);
        middleCell.getView().setOnClickListener(this::onMiddleClick);
        return this;
    }

    NavigationListener listener;

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Wraps one cell view with four text views: an arrow, a top and bottom pair, and a main line.
     * bind shows either the main line alone or the top and bottom pair.
     */
    static class NavCell {
        private final TextView arrowText;
        private final TextView topText;
        private final TextView bottomText;
        private final TextView mainText;
        private final View view;

        public NavCell(View v) {
            view = v;
            arrowText = v.findViewById(ethan.app.acupointsbase.R.id.W);
            topText = v.findViewById(ethan.app.acupointsbase.R.id.U);
            bottomText = v.findViewById(ethan.app.acupointsbase.R.id.V);
            mainText = v.findViewById(ethan.app.acupointsbase.R.id.c0);
        }

        public View getView() {
            return view;
        }

        /**
         * The gone flag controls the whole cell regardless of the item. With a null item the arrow
         * is cleared and the main line reads "n/a". For example, bind(null, "↑", false) leaves a
         * visible cell showing "n/a".
         */
        public void bind(BaseItem it, String arrow, boolean gone) {
            getView().setVisibility(gone ? View.GONE : View.VISIBLE);
            if (it == null) {
                arrowText.setText("");
                topText.setVisibility(View.INVISIBLE);
                bottomText.setVisibility(View.INVISIBLE);
                mainText.setText("n/a");
                mainText.setVisibility(View.VISIBLE);
            } else {
                arrowText.setText(arrow);
                // Fall back to the item's own name when the looked-up name is empty
                String lookedUpName = EthanAppBase.getInstance().getMeridianName(it.id);
                String meridianName = lookedUpName.length() > 0 ? lookedUpName : it.name;
                // With no subtitle the name goes on the main line. Top and bottom are made
                // INVISIBLE rather than GONE, so they keep their space. bottomText also gets the
                // name, although it is hidden here.
                if (CommonUtil.isEmpty(it.subtitle)) {
                    mainText.setText(meridianName);
                    bottomText.setText(meridianName);
                    mainText.setVisibility(View.VISIBLE);
                    topText.setVisibility(View.INVISIBLE);
                    bottomText.setVisibility(View.INVISIBLE);
                } else {
                    mainText.setVisibility(View.GONE);
                    topText.setVisibility(View.VISIBLE);
                    bottomText.setVisibility(View.VISIBLE);
                    topText.setText(it.subtitle);
                    bottomText.setText(meridianName);
                }
            }
        }
    }

    /**
     * Linear mode: above and below are always hidden, and the middle shows the current item with
     * no arrow. A null prev or next shows "n/a" but stays visible.
     */
    public void bindLinear(AcupointItem prev, AcupointItem next, BaseItem current) {
        leftCell.bind(prev, "←", false);
        rightCell.bind(next, "→", false);
        aboveCell.bind(null, "↑", true);
        belowCell.bind(null, "↓", true);
        middleCell.bind(current, "", false);
    }

    /**
     * Grid mode: the middle cell is hidden, so only the four neighbours can be clicked. Missing
     * neighbours still show as "n/a".
     */
    public void bindGrid(AcupointItem prev, AcupointItem next,
                     AcupointItem above, AcupointItem below) {
        leftCell.bind(prev, "←", false);
        rightCell.bind(next, "→", false);
        aboveCell.bind(above, "↑", false);
        belowCell.bind(below, "↓", false);
        middleCell.bind(null, "", true);
    }
}
