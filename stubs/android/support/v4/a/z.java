// Stand-in for the support library TaskStackBuilder (obfuscated android.support.v4.a.z), over android.app.TaskStackBuilder.
package android.support.v4.a;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class z {
	private final TaskStackBuilder stack;

	private z(TaskStackBuilder stack) {
		this.stack = stack;
	}

	public static z a(Context context) {
		return new z(TaskStackBuilder.create(context));
	}

	public void a(Class<?> activity) {
		stack.addParentStack(activity);
	}

	public void a(Intent intent) {
		stack.addNextIntent(intent);
	}

	public PendingIntent a(int requestCode, int flags) {
		return stack.getPendingIntent(requestCode, flags);
	}
}
