// Host shadow (not app code): Robolectric's ShadowZoomButtonsController skips the real constructor, so the
// controller has no zoom controls and osmdroid's MapView (setZoom -> setZoomInEnabled) throws a
// NullPointerException. This one also answers the calls MapView makes (no zoom buttons are shown).
// Register it with @Config(shadows = ZoomButtonsShadow.class).
package com.talnora.android.followme.host;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {
	private boolean visible;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}

	@Implementation
	protected boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
