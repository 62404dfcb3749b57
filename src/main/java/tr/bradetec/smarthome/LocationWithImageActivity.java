/*
 * Shows one floor-plan sketch as a background image, with a thumb view for each device placed on
 * it. In edit mode the user can drag these views to new positions, and KNX values keep them
 * updated. onCreate picks the sketch from a sketch_id in the intent or saved state, else the first
 * active sketch, else the first one. It then builds the views and collects their KNX read items.
 * onWindowFocusChanged scales and places the views once the container has a size, and starts a
 * single InitReadWriteKnxTask with those items. ConnectionListener turns that task's status, error
 * and value callbacks into the status icon, the error link and thumb view updates. The drawer grid
 * switches sketches by starting this activity again with another sketch_id.
 */
package tr.bradetec.smarthome;

import knx.model.FloorPlanItem;
import knx.model.GatewayInfo;
import knx.model.ImageEntry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.bradetec.smarthome.adapter.SketchAdapter;
import tr.bradetec.smarthome.tasks.InitReadWriteKnxTask;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.database.DatabaseManager;
import tr.bradetec.smarthome.knx.KnxCommListener;
import tr.bradetec.smarthome.thumb.BaseThumbView;
import tr.bradetec.smarthome.thumb.ThumbViewFactory;

public class LocationWithImageActivity extends Activity {
	private static final PrefixedLogger log = new PrefixedLogger(LocationWithImageActivity.class.getSimpleName());

	private DatabaseManager database = new DatabaseManager(this);
	private boolean editMode = false;
	private InitReadWriteKnxTask loadTask = null;
	private RelativeLayout container;
	private ImageView backgroundView = null;
	private TextView editToggle;
	private ImageView statusIcon = null;
	private TextView errorView;
	private List<ImageEntry> sketches = new ArrayList<ImageEntry>();
	private ImageEntry currentSketch = null;
	/**
	 * Holds only the views the factory created, in the order of currentSketch.objects;
	 * onWindowFocusChanged pairs them with the objects by index.
	 */
	private List<BaseThumbView> itemViews;
	/**
	 * Position of the shown sketch in sketches; the grid uses it to mark the current item and to
	 * ignore taps on it.
	 */
	private int currentIndex = 0;
	private LinearLayout drawerContent = null;
	private DrawerLayout drawerLayout = null;
	/**
	 * Gathers the read items of every thumb view; the load task receives the whole list once.
	 */
	List<ReadItem> knxReadItems = new ArrayList<ReadItem>();
	/**
	 * Written by onError and read by the error link's dialog when it is tapped.
	 */
	private String errorMessage = "";

	/**
	 * Clamps the requested top-left point so the view stays inside the container, then applies it
	 * as margins. Negative coordinates become 0; a container 800 wide with a view 100 wide turns x
	 * 750 into a left margin of 700. The margins are set on the view's existing params object, so
	 * the view must already carry RelativeLayout params.
	 */
	private void placeView(View view, ViewGroup container, float x, float y) {
		float l = x, t = y;
		if (t < 0)
			t = 0;
		if (l < 0)
			l = 0;
		//check if the view is going beyond boundaries
		if (view.getHeight() + t > container.getHeight())
			t = container.getHeight() - view.getHeight();
		if (view.getWidth() + l > container.getWidth())
			l = container.getWidth() - view.getWidth();
		log.debug("new margins l/t:" + l + "," + t + "; view w/h: " + view.getWidth() + "/" + view.getHeight() + "; container w/h:"
				+ container.getWidth() + "/" + container.getHeight());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.setMargins((int) l, (int) t, 0, 0);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * The drawer is wired only when the layout has one. btnMenu toggles the drawer open and
	 * closed, and btnMenuClose only closes it.
	 */
	private void setupDrawer(ImageButton btnMenu) {
		drawerContent = (LinearLayout) findViewById(R.id.drawerContentLayout);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout == null) {
			log.debug("drawerLayout is null");
		} else {
			// Unlocked mode lets the drawer be swiped open as well as opened with the button.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			Button btnMenuClose = (Button) findViewById(R.id.btnMenuClose);
			if (btnMenuClose != null) {
				btnMenuClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawerLayout.closeDrawer(drawerContent);
					}
				});
			}

			if (btnMenu != null) {
				btnMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (drawerLayout.isDrawerOpen(drawerContent)) {
							log.debug("menu closing");
							drawerLayout.closeDrawer(drawerContent);
						} else {
							log.debug("menu opening");
							drawerLayout.openDrawer(drawerContent);
						}
					}
				});
			} else {
				log.warn("btnMenu is null");
			}
		}
	}

	private void setupGridMenu() {
		final GridView gridview = (GridView) findViewById(R.id.gridMenu);
		if (gridview != null) {
			gridview.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			// The adapter receives currentIndex so that the grid can mark the shown sketch.
			gridview.setAdapter(new SketchAdapter(this, sketches, currentIndex));
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					drawerLayout.closeDrawers();
					// Tapping another sketch starts a new instance with that id. The current
					// instance finishes only when its sketch is not active, so the screen for the
					// active sketch stays in the back stack.
					if (position != currentIndex) {
						Intent intent = new Intent();
						intent.setClass(LocationWithImageActivity.this, LocationWithImageActivity.class);
						intent.putExtra("sketch_id", (int) id);
						if (!currentSketch.isActive())
							finish(); //if current is not active finish this activity
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate");

		setContentView(R.layout.activity_location_with_image);

		container = (RelativeLayout) findViewById(R.id.llContainer);
		editToggle = (TextView) findViewById(R.id.tvEditing);
		backgroundView = (ImageView) findViewById(R.id.imgBackground);
		TextView pageTitle = (TextView) findViewById(R.id.tvPageTitle);
		statusIcon = (ImageView) findViewById(R.id.imgConnStatus);

		errorView = (TextView) findViewById(R.id.tvError);
		// The underline marks the error text as tappable; the dialog reads errorMessage at the
		// moment of the tap.
		errorView.setPaintFlags(errorView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		errorView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(LocationWithImageActivity.this);
				builder.setTitle(R.string.exception);
				builder.setMessage(errorMessage).setCancelable(true)
						.setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		sketches = database.getAllSketches();

		// With no sketches, a fixed message is shown and setup stops, leaving currentSketch null;
		// onWindowFocusChanged and onSaveInstanceState check for that.
		if (sketches == null || sketches.size() == 0) {
			TextView message = new TextView(this);
			message.setText("Bu krokide cihaz tan\u0131m\u0131 yok.");
			container.addView(message);
			return;
		}

		currentSketch = sketches.get(0); //defaults to the first one
		int id = 0;
		// A fresh start reads the id from the intent and a recreated activity reads it from saved
		// state; the default of 0 means no id was given.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				id = extras.getInt("sketch_id");
			}
		} else {
			id = savedInstanceState.getInt("sketch_id", 0);
		}
		for (int i = 0; i < sketches.size(); i++) {
			ImageEntry currentItem = sketches.get(i);
			// An id above zero selects by id, and when nothing matches, the first sketch stays.
			// With id 0 the first active sketch wins: if only the second sketch is active,
			// currentIndex becomes 1.
			if (id > 0) {
				if (currentItem.id == id) {
					currentSketch = currentItem;
					currentIndex = i;
					break;
				}
			} else {
				//search by active
				if (currentItem.isActive()) {
					currentSketch = currentItem;
					currentIndex = i;
					break;
				}
			}
		}

		ImageButton btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		setupDrawer(btnMenu);
		setupGridMenu();

		// Devices are loaded only for the chosen sketch.
		currentSketch.objects = database.getSketchDevices(currentSketch.id);
		//get links to locate feedbacks to proper values
		List<GatewayInfo> links = database.getAllKnxLinks();

		//build stored items
		itemViews = new ArrayList<BaseThumbView>();
		// Each device that has a component is matched to the KNX link whose id equals the
		// component's link id; a device without a component, or without a match, gets a null link.
		for (int i = 0; i < currentSketch.objects.size(); i++) {
			GatewayInfo link = null;
			if (currentSketch.objects.get(i).component != null) {
				for (GatewayInfo l : links) {
					if (l.getId() == currentSketch.objects.get(i).component.getKnxLinkId()) {
						link = l;
						break;
					}
				}
			}
			BaseThumbView b = ThumbViewFactory.create(this, currentSketch.objects.get(i), link);
			if (b != null) {
				b.setPadding(5, 5, 5, 5);
				// Every view gets the touch listener, but that listener starts a drag only in edit
				// mode.
				b.setOnTouchListener(new DragStartListener());
				itemViews.add(b);
				container.addView(b);
				List<ReadItem> viewItems = b.getKnxReadItems();
				if (viewItems != null)
					knxReadItems.addAll(viewItems);
			}
		}

		// A sketch without its own image data borrows the data of the sketch its imageRef points
		// to, when refId is above zero.
		if (currentSketch.data == null && currentSketch.imageRef.refId > 0) {
			ImageEntry referencedSketch = database.getSketch(currentSketch.imageRef.refId);
			if (referencedSketch != null && referencedSketch.data != null)
				currentSketch.data = referencedSketch.data;
		}

		if (currentSketch.data != null) {
			Drawable image = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(currentSketch.data, 0, currentSketch.data.length));
			log.debug("imgOriginal w/h:" + image.getIntrinsicWidth() + "/" + image.getIntrinsicHeight());
			backgroundView.setBackgroundDrawable(image);
		}
		// Drops on the container move views to new positions.
		container.setOnDragListener(new DragListener());

		pageTitle.setText(currentSketch.name);

		// -- assign events
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				editMode = !editMode;

				if (!editMode) {
					editToggle.setText("D\u00fczenle");
				} else {
					editToggle.setText("D\u00fczenlemeyi bitir");
				}
			}
		};
		editToggle.setOnClickListener(onClickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log.debug("onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_location_with_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved id lets onCreate reopen the same sketch after recreation.
		if (currentSketch != null)
			outState.putInt("sketch_id", currentSketch.id);
	}

	/**
	 * Leaving the screen cancels its KNX task, so its workers stop and its listener ignores the
	 * link from then on.
	 */
	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask.cancelWorkers();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//place objects
		log.debug("onWindowFocusChanged hasfocus=" + hasFocus + "; container w/h:" + container.getWidth() + "/" + container.getHeight());
		// Positions and sizes are scaled from the sketch's origin size to the container's current
		// size, multiplying before the integer division. With originX 1000 and a width of 800, x
		// 200 gives l 160 and width 100 gives w 80.
		if (hasFocus && currentSketch != null) {
			for (int i = 0; i < currentSketch.objects.size(); i++) {
				FloorPlanItem fpi = currentSketch.objects.get(i);
				int l = fpi.x * container.getWidth() / currentSketch.originX;
				int t = fpi.y * container.getHeight() / currentSketch.originY;
				int w = fpi.width * container.getWidth() / currentSketch.originX;
				int h = fpi.height * container.getHeight() / currentSketch.originY;
				itemViews.get(i).setMainLayoutSize(w, h);
				placeView(itemViews.get(i), container, l, t);
			}

			View emptyView = new TextView(LocationWithImageActivity.this);
			container.addView(emptyView);

			// The task starts only on the first focus gain; later focus changes only place the
			// views again. It gets no links list, only the collected read items, and it reports to
			// ConnectionListener.
			if (loadTask == null) {
				loadTask = new InitReadWriteKnxTask(LocationWithImageActivity.this, null);
				loadTask.setReadItems(knxReadItems);
				loadTask.setConnectionInfo(new ConnectionListener());
				loadTask.execute();
			}
		}
	}

	public class ConnectionListener extends KnxCommListener {
		public ConnectionListener() {
			super(true);
			log.debug("constructor");
		}

		@Override
		public void onConnectionStatus(String ip, int connectionStatus) {
			log.debug("onConnectionStatus: " + connectionStatus);
			super.onConnectionStatus(ip, connectionStatus);
			// After onDestroy cancels the task, callbacks return early; changes to views are
			// posted with runOnUiThread.
			if (LocationWithImageActivity.this == null || loadTask.isCancelled()) {
				log.debug("onConnectionStatus context null or task is canceled.");
				return;
			}

			try {
				// Status 2 shows grey, 1 shows green and hides the error link, and 3 shows red;
				// any other value is only logged.
				if (connectionStatus == 2) {
					runOnUiThread(new Runnable() {
						public void run() {
							statusIcon.setImageResource(R.drawable.bullet_ball_glass_grey_16);
							statusIcon.invalidate();
						}
					});
				} else if (connectionStatus == 1) {
					runOnUiThread(new Runnable() {
						public void run() {
							statusIcon.setImageResource(R.drawable.bullet_ball_glass_green_16);
							statusIcon.invalidate();
						}
					});
					runOnUiThread(new Runnable() {
						public void run() {
							errorView.setVisibility(View.GONE);
							errorView.invalidate();
						}
					});
				} else if (connectionStatus == 3) {
					runOnUiThread(new Runnable() {
						public void run() {
							statusIcon.setImageResource(R.drawable.bullet_ball_glass_red_16);
							statusIcon.invalidate();
						}
					});
				} else {
					log.error("unknown conn status");
				}
			} catch (Exception e) {
				log.logException("Exception in knxer connection status change! " + e.getMessage(), e);
			}
		}

		@Override
		public void onError(String internalIp, int errorID, String errorMsg) {
			log.debug("onError: " + errorMsg);
			super.onError(internalIp, errorID, errorMsg);
			Context activity = LocationWithImageActivity.this;
			if (activity == null || loadTask.isCancelled()) {
				log.debug("onError context null or task is canceled.");
				return;
			}
			// Error ids 1, 3 and 2 map to their own messages and any other id maps to the
			// unknown-error message. A line with the error code label, a colon and the id follows,
			// then a line with internalIp.
			if (errorID == 1) {
				errorMessage = activity.getString(R.string.msgErrorPasswordAuth);
			} else if (errorID == 3) {
				errorMessage = activity.getString(R.string.msgDatabaseMismatch);
			} else if (errorID == 2) {
				errorMessage = activity.getString(R.string.msgCannotConnectMiniserver);
			} else {
				errorMessage = activity.getString(R.string.msgUnknownError);
			}
			errorMessage += "\n" + activity.getString(R.string.errorCode) + ":" + errorID + "\n" + internalIp;

			// Only the link becomes visible here; the message text appears when the link is
			// tapped.
			runOnUiThread(new Runnable() {
				public void run() {
					errorView.setVisibility(View.VISIBLE);
					errorView.invalidate();
				}
			});
		}

		@Override
		public void onValue(String piUniqueId, String value, boolean isByte) {
			try {
				// Every value goes to every thumb view, together with its unique id. As in
				// DeviceFragment, a value the link read itself (isByte true) is decoded text, not hex.
				for (int i = 0; i < itemViews.size(); i++) {
					itemViews.get(i).onKnxUpdate(value, piUniqueId, !isByte);
				}
			} catch (Exception e) {
				// An exception from any view is logged and ends the loop for that value.
				log.logExceptionDetails("error on onfeedback", e, true);
			}
		}

	}

	/**
	 * Drops land the dragged view with its top-left corner at the drop point, clamped to the
	 * container.
	 */
	class DragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			return handleDrag(v, event);
		}

		public boolean handleDrag(View v, DragEvent event) {
			int action = event.getAction();
			boolean handled;
			switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Returning true for DRAG_STARTED is what lets the container receive the later
					// events of this drag.
					handled = true;
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					handled = false;
					break;
				case DragEvent.ACTION_DROP:
					// Dropped, reassign View to ViewGroup
					log.debug("ACTION_DROP x,y " + event.getX() + "," + event.getY() );
					// The local state is the dragged view, passed to startDrag in
					// DragStartListener.
					BaseThumbView owner = ((BaseThumbView) event.getLocalState());
					ViewGroup parentViewGroup = (ViewGroup) owner.getParent();
					// The view is detached from its parent, placed (which also makes it visible
					// again), then added back to the container that received the drop.
					parentViewGroup.removeView(owner);
					placeView(owner, (ViewGroup) v, event.getX(), event.getY());
					RelativeLayout container = (RelativeLayout) v;
					container.addView(owner);
					handled = true;
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					handled = false;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					// When the drag leaves the container, the view hidden at drag start becomes
					// visible again.
					View view = (View) event.getLocalState();
					view.setVisibility(View.VISIBLE);
					handled = true;
					break;
				default:
					handled = true;
					break;
			}
			return handled;
		}
	}

	/**
	 * Outside edit mode it returns false, so touches go on to the view's own handling. In edit
	 * mode, ACTION_DOWN starts a drag with the view as local state and hides the original until it
	 * is dropped or leaves the container.
	 */
	private final class DragStartListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (editMode) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					log.debug("ACTION_DOWN");
					view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
					view.setVisibility(View.INVISIBLE);
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

	}

}
