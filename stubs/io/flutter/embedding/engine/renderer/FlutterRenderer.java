// Stand-in for the Flutter engine's FlutterRenderer, written from its callers in this project
// (not copied from Flutter). Makes real SurfaceTextures, not attached to any GL context, with
// ids counting up from 1.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong(1);

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        SurfaceTexture texture = new SurfaceTexture(false);
        long id = nextId.getAndIncrement();
        AtomicBoolean released = new AtomicBoolean();
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                if (released.compareAndSet(false, true)) {
                    texture.release();
                }
            }
        };
    }
}
