package android.support.v4.g.a;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class d	{

	private final AccessibilityRecord a;

	@Deprecated
	public d(Object paramObject){
		this.a = ((AccessibilityRecord) paramObject);
	}

	public static void a(AccessibilityRecord paramAccessibilityRecord, int paramInt){
		if (Build.VERSION.SDK_INT >= 15)
			paramAccessibilityRecord.setMaxScrollX(paramInt);
	}

	public static void b(AccessibilityRecord paramAccessibilityRecord,	int paramInt){
		if (Build.VERSION.SDK_INT >= 15)
			paramAccessibilityRecord.setMaxScrollY(paramInt);
	}

	@Deprecated
	public void a(int paramInt){
		this.a.setItemCount(paramInt);
	}

	@Deprecated
	public void a(boolean paramBoolean) {
		this.a.setScrollable(paramBoolean);
	}

	@Deprecated
	public void b(int paramInt) {
		this.a.setFromIndex(paramInt);
	}

	@Deprecated
	public void c(int paramInt){
		this.a.setToIndex(paramInt);
	}

	@Override
	@Deprecated
	public boolean equals(Object paramObject){
		if (this == paramObject)
			return true;
		if (paramObject == null)
			return false;
		if (getClass() != paramObject.getClass())
			return false;
		d locald = (d) paramObject;
		if (this.a == null) {
			if (locald.a != null)
				return false;
		} else if (!this.a.equals(locald.a))
			return false;
		return true;
	}

	@Override
	@Deprecated
	public int hashCode() {
		int i = 0;
		if (this.a != null)
			i = this.a.hashCode();
		return i;
	}
}
