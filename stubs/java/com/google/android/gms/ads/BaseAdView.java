// Stand-in for the Google Mobile Ads SDK's banner view (an ad service, not served here). No ad is
// fetched: a loaded banner shows as a plain solid placeholder of its size, 50 dp high when the
// height is automatic.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BaseAdView extends View {
    private AdSize loadedSize;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        // No ad server is asked, so the unit id is not kept.
    }

    protected void load(AdSize size) {
        loadedSize = size;
        setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        requestLayout();
    }

    public void pause() {
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (loadedSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = loadedSize.getWidth() < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (loadedSize.getWidth() * density);
        int height = (int) ((loadedSize.getHeight() < 0 ? 50 : loadedSize.getHeight()) * density);
        setMeasuredDimension(width, height);
    }
}
