/*
 * Task posted to the main handler that releases a TextureView through ViewUtils after its surface
 * texture has been destroyed.
 */
package com.elvovia.ad;

import android.view.TextureView;

final class ReleaseAction extends Action {
    final SurfaceListener owner;
    final TextureView view;

    ReleaseAction(SurfaceListener owner, TextureView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    final void execute() {
        ViewUtils.release(view);
    }

}
