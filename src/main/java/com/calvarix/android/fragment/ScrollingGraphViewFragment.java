package com.calvarix.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The graph page of one spot: the wind graph drawn by the server, wider than the screen and
 * scrolled sideways. The graph request answers with msg.obj holding the image, or the address of
 * the image.
 */
public class ScrollingGraphViewFragment extends BaseSpotPagerFragment {
    /**
     * Spot type sent with the graph request: an observation station.
     */
    private static final int GRAPH_TYPE_OBSERVATION = 1;
    private static final int GRAPH_START_OFFSET_HOURS = 0;
    private static final int GRAPH_DURATION_HOURS = 24;

    private ImageView graphImage;
    private View progress;
    private View emptyView;

    public static ScrollingGraphViewFragment newInstance(int spotId) {
        ScrollingGraphViewFragment fragment = new ScrollingGraphViewFragment();
        fragment.setArguments(spotArgs(spotId));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_scrolling_graph, container, false);
        graphImage = v.findViewById(R.id.graph_image);
        progress = v.findViewById(R.id.graph_progress);
        emptyView = v.findViewById(R.id.graph_empty);
        loadGraph();
        return v;
    }

    /**
     * Asks the server for the graph; the answer arrives in graphHandler.
     */
    protected void requestGraph(Handler handler) {
        RequestManager.getInstance(requireContext()).getScrollingDetailedGraph(getSpotId(),
                GRAPH_TYPE_OBSERVATION, false, GRAPH_START_OFFSET_HOURS, GRAPH_DURATION_HOURS,
                getResources().getConfiguration().orientation, handler);
    }

    private void loadGraph() {
        progress.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        requestGraph(graphHandler);
    }

    @Override
    protected void refreshPage() {
        if (graphImage != null) {
            loadGraph();
        }
    }

    private final Handler graphHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Answers that arrive after the view is gone are dropped.
            if (!isAdded() || graphImage == null) return;
            progress.setVisibility(View.GONE);
            if (msg.obj instanceof Bitmap) {
                graphImage.setImageBitmap((Bitmap) msg.obj);
            } else if (msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj)) {
                ImageLoader.getInstance().displayImage((String) msg.obj, graphImage,
                        CalvaRixApplication.getInstance().getGraphImageOptions());
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onDestroyView() {
        graphImage = null;
        super.onDestroyView();
    }
}
