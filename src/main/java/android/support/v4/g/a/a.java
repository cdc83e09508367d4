package android.support.v4.g.a;

import android.view.accessibility.AccessibilityEvent;

public final class a {
	@Deprecated
	public static d a(AccessibilityEvent paramAccessibilityEvent) {
		return new d(paramAccessibilityEvent);
	}
}
