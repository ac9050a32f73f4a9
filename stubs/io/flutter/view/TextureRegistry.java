// Stand-in for the Flutter engine's TextureRegistry, written from its callers in this project
// (not copied from Flutter). Hands out SurfaceTextures that Flutter would draw as textures.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {

    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
