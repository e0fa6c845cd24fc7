/*
 * Base for fragments that show a single-column GridView filled by an adapter from createAdapter. A
 * subclass sets layoutResId before the view is created, and that layout must contain the grid with
 * id s. The adapter is made and attached in onViewCreated and detached again in onDestroyView.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import easy.fw.FragmentBase;

import ethan.app.acupointsbase.R;

public abstract class GridViewFragmentBase<T extends BaseAdapter> extends FragmentBase {
    protected int layoutResId;
    GridView gridView;
    T adapter;

    protected MainActivityBase getMainActivity() {
        return (MainActivityBase) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.trace();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.trace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.enter();
        View view = inflater.inflate(layoutResId, container, false);

        gridView = view.findViewById(R.id.s);
        gridView.setNumColumns(1);

        logger.leave();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.enter();
        try {
            // Detaching the adapter lets the grid drop it when the view goes; any exception here
            // is only logged.
            gridView.setAdapter(null);
        } catch (Exception ex) {
            logger.logException(ex);
        }
        logger.leave();
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace();
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.trace();
    }

    /**
     * Returning null, the default, leaves the grid without an adapter.
     */
    protected T createAdapter() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is made each time the view is created, after onCreateView has found the
        // grid.
        adapter = createAdapter();
        if (adapter != null) {
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.trace();
    }
}
