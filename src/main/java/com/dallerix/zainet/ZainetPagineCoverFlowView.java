package com.dallerix.zainet;

import android.content.Context;
import android.util.AttributeSet;

import com.evsano.CoverFlowView;

/**
 * The viewer's cover flow of page thumbnails: a CoverFlowView whose items carry their own scale
 * and vertical offset (side-by-side pages are wider than tall).
 */
public class ZainetPagineCoverFlowView extends CoverFlowView {

    public static class CoverFlowItem extends CoverFlowView.CoverFlowItem {
        private float m_scaleX = 1;
        private float m_scaleY = 1;
        private float m_yOffset;

        public void setScaleX(float scaleX) {
            m_scaleX = scaleX;
        }

        public void setScaleY(float scaleY) {
            m_scaleY = scaleY;
        }

        public float getScaleY() {
            return m_scaleY;
        }

        public void setYOffset(float yOffset) {
            m_yOffset = yOffset;
        }

        @Override
        public double getExtraScale() {
            // The renderer scales a tile uniformly, so the item's scale joins the bounce scale.
            return super.getExtraScale() * m_scaleY;
        }
    }

    public interface OnCoverClickListener extends CoverFlowView.OnCoverClickListener {
        void onCoverClicked(ZainetPagineCoverFlowView coverFlowView, CoverFlowItem item);

        @Override
        default void onCoverClicked(CoverFlowView coverFlow, CoverFlowView.CoverFlowItem clickedItem) {
            onCoverClicked((ZainetPagineCoverFlowView) coverFlow, (CoverFlowItem) clickedItem);
        }
    }

    public ZainetPagineCoverFlowView(Context context) {
        super(context);
    }

    public ZainetPagineCoverFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
