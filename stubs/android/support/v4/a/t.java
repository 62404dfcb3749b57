// Stand-in for the support library NotificationCompat (obfuscated android.support.v4.a.t); t.d = Builder over android.app.Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class t {
	public static class d {
		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		public void a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
		}

		public void a(int smallIcon) {
			builder.setSmallIcon(smallIcon);
		}

		public void a(CharSequence title) {
			builder.setContentTitle(title);
		}

		public void b(CharSequence text) {
			builder.setContentText(text);
		}

		public void a(Uri sound, int streamType) {
			builder.setSound(sound, streamType);
		}

		public void a(PendingIntent intent) {
			builder.setContentIntent(intent);
		}

		public Notification a() {
			return builder.build();
		}
	}
}
