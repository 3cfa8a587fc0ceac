package org.oscim.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.AssetAdapter;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.DateTime;
import org.oscim.backend.DateTimeAdapter;
import org.oscim.core.Tile;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.oscim.utils.Parameters;

import java.io.IOException;
import java.io.InputStream;

/**
 * Renderer stand-in for the map library's org.oscim.android.MapView (vtm-android), whose
 * GLSurfaceView needs OpenGL and loads the native library vtm-jni, neither of which exists under
 * Robolectric. This one is a plain View that draws nothing but carries the library's real
 * org.oscim.map.Map: layers, themes, map position, viewport, bounding box, events and tile
 * loading work as in the library; frames are prepared on the main looper instead of a GL thread.
 * The pure-Java GLMatrix and TessJNI in stubs/ stand in for the native parts the map still uses.
 */
public class MapView extends View {

    protected final StandInMap mMap;

    private final int mScreenWidth, mScreenHeight;

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        AndroidGraphics.init();
        AssetAdapter.init(new StandInAssets(context));
        DateTimeAdapter.init(new DateTime());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        CanvasAdapter.dpi = (int) (metrics.density * CanvasAdapter.DEFAULT_DPI);
        if (!Parameters.CUSTOM_TILE_SIZE)
            Tile.SIZE = Tile.calculateTileSize();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        mMap = new StandInMap();
        // Until the view is laid out, the map sees the whole screen.
        mMap.viewport().setViewSize(mScreenWidth, mScreenHeight);
        mMap.clearMap();
        mMap.updateMap(false);
    }

    public Map map() {
        return mMap;
    }

    public void onPause() {
        mMap.mPausing = true;
    }

    public void onResume() {
        mMap.mPausing = false;
        mMap.updateMap(true);
    }

    public void onDestroy() {
        mMap.destroy();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            mMap.viewport().setViewSize(width, height);
            mMap.updateMap(true);
        }
    }

    /**
     * The library's Map with its frame loop on the main looper: updateMap posts one frame, which
     * prepares the map (animation, position and update events to the layers, which load their
     * tiles) and then, with nothing to draw, ends at once.
     */
    protected class StandInMap extends Map {

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mFramePending;
        boolean mPausing;

        private final Runnable mFrame = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    mFramePending = false;
                }
                if (mPausing)
                    return;
                MapRenderer.frametime = System.currentTimeMillis();
                prepareFrame();
                beginFrame();
                doneFrame(false);
            }
        };

        @Override
        public int getWidth() {
            return MapView.this.getWidth() > 0 ? MapView.this.getWidth() : mScreenWidth;
        }

        @Override
        public int getHeight() {
            return MapView.this.getHeight() > 0 ? MapView.this.getHeight() : mScreenHeight;
        }

        @Override
        public int getScreenWidth() {
            return mScreenWidth;
        }

        @Override
        public int getScreenHeight() {
            return mScreenHeight;
        }

        @Override
        public void updateMap() {
            updateMap(true);
        }

        @Override
        public void updateMap(boolean redraw) {
            synchronized (mFrame) {
                if (mFramePending)
                    return;
                mFramePending = true;
            }
            mHandler.post(mFrame);
        }

        @Override
        public void render() {
            updateMap(true);
        }

        @Override
        public boolean post(Runnable action) {
            return mHandler.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return mHandler.postDelayed(action, delay);
        }

        @Override
        public void beginFrame() {
        }

        @Override
        public void doneFrame(boolean animate) {
            if (animate)
                render();
        }
    }

    /**
     * Reads the library's assets (themes, symbols) from the app's assets, or else from the
     * class path, where the vtm-themes jar keeps them under assets/.
     */
    static class StandInAssets extends AssetAdapter {
        private final Context mContext;

        StandInAssets(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @Override
        protected InputStream openFileAsStream(String file) {
            try {
                return mContext.getAssets().open(file);
            } catch (IOException e) {
                return MapView.class.getClassLoader().getResourceAsStream("assets/" + file);
            }
        }
    }
}
