/*
 * Shows the instant-messaging screen. It holds a login form or a logged-in panel, a field to start
 * a chat with a named user, and a list of conversations built from stored "IM_" history files. The
 * list lives in `conversations`, which the adapter reads. An ImSocketClient listener, added in
 * onResume and removed in onPause, updates that list from incoming messages, and every adapter
 * notifyDataSetChanged re-sorts it newest first. Login and logout run in LoginTask off the UI
 * thread. Tapping a row opens ChatActivity, and a result of RESULT_FIRST_USER rebuilds the whole
 * fragment by detaching and reattaching it.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tr.bradetec.smarthome.AppSettings;
import tr.bradetec.smarthome.ChatActivity;
import tr.bradetec.smarthome.ImSocketClient;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.TcpMessage;

public class MessagingFragment extends BaseFragment {
    /**
     * Compares the "yyMMddHHmmss" date strings as text. This orders them in time only because
     * every field is fixed-width digits. A missing date (an empty history) counts as the oldest.
     */
    public class ConversationDateComparator implements Comparator {
        /**
         * The -1 turns ascending text order into newest first. For example, "240102093000" against
         * "231231235900" compares positive at the second digit, and negating it puts the 2024
         * entry ahead.
         */
        public int compareByDate(Conversation d1, Conversation d2) {
            return (d1.date == null ? "" : d1.date).compareTo(d2.date == null ? "" : d2.date) * (-1);
        }

        @Override
        public int compare(Object another, Object another2) {
            // The Comparator is raw, so both arguments are cast; any non-Conversation element in
            // the sorted list would throw ClassCastException.
            return compareByDate((Conversation) another, (Conversation) another2);
        }
    }

    /**
     * One row of the list. date and lastMessage stay null when the history is empty, while online
     * status and unread count are not stored but read from ImSocketClient on each call.
     */
    class Conversation {
        public String remoteUser;
        public String date;
        public String lastMessage;

        public boolean isConnected() {
            return ImSocketClient.isUserOnline(remoteUser);
        }

        public int unreadCount() {
            return ImSocketClient.getUnreadCount(remoteUser);
        }

        public String lastMessagePreview() {
            // A null message shows "...". Text longer than 35 characters is cut to its first 35
            // plus "...", so a 50-character message shows 35 characters and the ellipsis.
            return lastMessage == null ? "..." : (lastMessage.length() > 35 ? lastMessage.substring(0, 35) + "..." : lastMessage);
        }

        public String formattedDate() {
            String result;
            Date theDate = SmartHomeUtils.parseDateWithFormat(date, "yyMMddHHmmss");
            // A parsed value equal to Date(Long.MIN_VALUE) is treated as no date and shows as
            // blank.
            if (new Date(Long.MIN_VALUE).equals(theDate)) {
                result = "";
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(theDate);
                Calendar calNow = Calendar.getInstance();
                calNow.setTime(new Date());

                long diff = calNow.getTimeInMillis() - cal.getTimeInMillis();

                // diff is in milliseconds: 86400000 is 24 hours and 172800000 is 48. Future dates
                // and anything 48 hours or older show the full date, and 24 to 48 hours shows
                // "yesterday".
                if (diff < 0 || diff >= 86400000) {
                    if (diff < 0 || diff >= 172800000) {
                        result = (new SimpleDateFormat("dd.MM.yyyy")).format(cal.getTime());
                    } else {
                        result = MessagingFragment.this.context.getString(R.string.yesterday);
                    }
                } else {
                    // Under 24 hours only the day of month is compared. A message at 23:50 seen at
                    // 00:10 is 20 minutes old but on another day, so it shows "yesterday".
                    if (cal.get(Calendar.DAY_OF_MONTH) == calNow.get(Calendar.DAY_OF_MONTH)) {
                        result = (new SimpleDateFormat("HH:mm")).format(cal.getTime());
                    } else {
                        result = MessagingFragment.this.context.getString(R.string.yesterday);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Runs ImSocketClient connect or disconnect on a background thread. The first string picks the
     * action, and onPreExecute and handleResult do nothing with the result.
     */
    public class LoginTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... actions) {
            return runAction(actions);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {

        }

        protected void handleResult(Void result) {

        }

        protected Void runAction(String... actions) {
            // execute() must be given at least one string, or actions[0] throws. Any action other
            // than "login" or "logout" does nothing.
            String action = actions[0];
            ImSocketClient client = ImSocketClient.getInstance();
            if (action.equals("login")) {
                client.connect(context);
            } else if (action.equals("logout")) {
                if (client.isConnected()) {
                    client.disconnect(true);
                }
            }
            return null;
        }


    }

    /**
     * Each callback that touches the list or the adapter posts its work to messageList, so it runs
     * on the UI thread.
     */
    public class MessageListener implements ImSocketClient.ImListener {

        @Override
        public String getOpenChatId(final TcpMessage msg) {
            // Updates the conversation whose remoteUser matches the sender, or appends a new one.
            // notifyDataSetChanged then re-sorts so that conversation rises to the top.
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    // The shared list changes only on the UI thread, with its notification.
                    boolean newSender = true;
                    for (int i = 0; i < conversations.size(); i++) {
                        if (conversations.get(i).remoteUser.equals(msg.from)) {
                            conversations.get(i).lastMessage = msg.message;
                            conversations.get(i).date = msg.date;
                            newSender = false;
                        }
                    }
                    // newSender stays true only when no existing conversation matched the sender.
                    if (newSender) {
                        Conversation conv = new Conversation();
                        conv.remoteUser = msg.from;
                        conv.lastMessage = msg.message;
                        conv.date = msg.date;
                        conversations.add(conv);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // This id is returned at once, before the posted update has run.
            return "MessagingFragment";
        }

        @Override
        public void onUserStatusChanged(String userName, boolean status) {
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    // Only a redraw is needed, because each row reads isConnected live from
                    // ImSocketClient.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onLoginChanged(boolean logged) {
            updateLoginViews(logged);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            // Only a lost connection changes the panels; showing the logged-in state waits for
            // onLoginChanged.
            if (!connected)
                updateLoginViews(false);
        }
    }

    private static final PrefixedLogger log = new PrefixedLogger("MessagingFragment");
    private Context context;
    private ListView messageList;
    private LinearLayout startLayout;
    private LinearLayout loginLayout;
    private LinearLayout loginInfoLayout;
    private TextView loginNameView;
    private Button loginButton;
    private Button logoutButton;
    /**
     * Shared by the adapter, the listener, loadConversations and the delete handler. Adapter
     * positions index straight into it.
     */
    private List<Conversation> conversations = new ArrayList<Conversation>();

    /**
     * A single instance, so the removeListener in onPause removes the same object that onResume
     * added.
     */
    private MessageListener messageListener = new MessageListener();

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused. With a null root,
            // the parent's layout params are not applied.
            convertView = inflater.inflate(R.layout.chat_queue_list_item, null);

            RelativeLayout rlMessageItem = (RelativeLayout) convertView.findViewById(R.id.rlMessageItem);
            ImageView itemIcon = (ImageView) convertView.findViewById(R.id.screen_chat_queue_item_imageView);
            TextView tvItemHeading = (TextView) convertView.findViewById(R.id.screen_chat_queue_item_textView_remote);
            TextView tvItemSubHeading = (TextView) convertView.findViewById(R.id.screen_chat_queue_item_textView_info);
            TextView tvItemDate = (TextView) convertView.findViewById(R.id.tvDateInfo);
            TextView tvUserStatus = (TextView) convertView.findViewById(R.id.tvUserStatus);
            ImageView imgUserStatus = (ImageView) convertView.findViewById(R.id.imgUserStatus);
            ImageView imgNewMessage = (ImageView) convertView.findViewById(R.id.imgNewMessage);
            TextView tvNewMessageCount = (TextView) convertView.findViewById(R.id.tvNewMsgCnt);

            Conversation conv = conversations.get(position);

            tvItemHeading.setText(conv.remoteUser);
            tvItemSubHeading.setText(conv.lastMessagePreview());
            tvItemDate.setText(conv.formattedDate());

            tvUserStatus.setText(conv.isConnected() ? R.string.connected : R.string.notConnected);
            imgUserStatus.setImageResource(conv.isConnected() ? R.drawable.bullet_ball_glass_green_16 : R.drawable.bullet_ball_glass_grey_16);
            if (conv.unreadCount() > 0) {
                itemIcon.setImageResource(R.drawable.messaging_green_48);
                imgNewMessage.setVisibility(View.VISIBLE);
                // The unread count is read twice from ImSocketClient, once for the test and once
                // for the text.
                tvNewMessageCount.setText("" + conv.unreadCount());
            } else {
                itemIcon.setImageResource(R.drawable.messaging_48);
                imgNewMessage.setVisibility(View.GONE);
                tvNewMessageCount.setText("");
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            log.debug("notifyDataSetChanged");
            // Sorting before super.notifyDataSetChanged() makes the redraw use date order. Any
            // caller of this method therefore also moves rows to new positions.
            Collections.sort(conversations, new ConversationDateComparator());
            super.notifyDataSetChanged();
        }
    };

    public static MessagingFragment newInstance() {
        MessagingFragment theFragment = new MessagingFragment();
        Bundle theArgs = new Bundle();
        theFragment.setArguments(theArgs);
        return theFragment;
    }

    /**
     * Request code 1 is not checked in onActivityResult; only the result code matters there.
     */
    private void openChat(String remoteUser, boolean isUserOnline) {
        Intent intent = new Intent(MessagingFragment.this.context, ChatActivity.class);
        intent.putExtra("remoteUser", remoteUser);
        intent.putExtra("userStatus", isUserOnline);
        startActivityForResult(intent, 1);
    }

    /**
     * The fast path re-sorts and redraws in place. The slow path detaches and reattaches the
     * fragment tagged "MENU_MESSAGES", which reruns onCreateView and reloads the list from files.
     * It expects a fragment under that tag.
     */
    private void refresh(boolean fast) {
        if (fast) {
            adapter.notifyDataSetChanged();
        } else {
            Fragment theFragment;
            theFragment = getFragmentManager().findFragmentByTag("MENU_MESSAGES");
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.detach(theFragment);
            fragmentTransaction.attach(theFragment);
            fragmentTransaction.commit();

            log.info("fragment refresh edildi");
        }
    }

    public static Bundle newArguments() {
        // Pass the data to the argument bundle
        Bundle theArgs = new Bundle();
        // The same string that refresh(false) looks up as the fragment tag.
        theArgs.putString("screen_id", "MENU_MESSAGES");
        return theArgs;

    }

    /**
     * When logged is true, hides the login form and shows the info and start panels; when false,
     * it does the reverse. Each change is posted to its own view, and the name view gets the raw
     * saved login name.
     */
    private void updateLoginViews(final boolean logged) {
        loginLayout.post(new Runnable() {
            @Override
            public void run() {
                loginLayout.setVisibility(logged ? View.GONE : View.VISIBLE);
            }
        });
        loginInfoLayout.post(new Runnable() {
            @Override
            public void run() {
                loginInfoLayout.setVisibility(logged ? View.VISIBLE : View.GONE);
            }
        });
        startLayout.post(new Runnable() {
            @Override
            public void run() {
                startLayout.setVisibility(logged ? View.VISIBLE : View.GONE);
            }
        });
        loginNameView.post(new Runnable() {
            @Override
            public void run() {
                loginNameView.setText(AppSettings.getImLoginName(context));
            }
        });
        if (logged) {
            // Once logged in, a user request built with a null argument is sent through the
            // client.
            String userRequest = TcpMessage.createUserRequest(null);
            ImSocketClient.getInstance().send(userRequest);
        }
    }

    /**
     * Each private file named "IM_<user>" becomes one conversation, so "IM_alice" gives remoteUser
     * "alice". The first entry returned by loadHistory with argument 1 supplies the date and text.
     * An empty history leaves both null.
     */
    private void loadConversations() {
        conversations.clear();
        String[] fileList = context.fileList();
        if (fileList != null) {
            for (String file : fileList) {
                if (file.startsWith("IM_")) {
                    Conversation c = new Conversation();
                    c.remoteUser = file.substring("IM_".length());
                    List<TcpMessage> msgList = ChatActivity.loadHistory(context, file, 1);
                    if (msgList != null && msgList.size() > 0) {
                        c.date = msgList.get(0).date;
                        c.lastMessage = msgList.get(0).message;
                    }
                    conversations.add(c);
                }
            }
        }
        // The list is sorted directly here because the adapter may not be attached yet;
        // onCreateView sets it afterwards.
        Collections.sort(conversations, new ConversationDateComparator());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log.info("onActivityResult");
        // Only RESULT_FIRST_USER triggers the full rebuild; any other result leaves the list as it
        // is.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            refresh(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Item id 1 is the delete entry added in onCreateContextMenu; other ids fall through to
        // super.
        switch (item.getItemId()) {
            case 1:
                // The conversation is taken when the menu item is chosen; a message arriving while
                // the dialog is open re-sorts the list and moves info.position to another row.
                final Conversation conv = conversations.get(info.position);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The history file and the list entry are removed together,
                                // then a fast refresh redraws the list.
                                context.deleteFile("IM_" + conv.remoteUser);
                                // The entry is removed by object rather than by position, so it
                                // still works after a re-sort.
                                conversations.remove(conv);
                                refresh(true);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.msgSureToDelete).setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
                break;
        }
        // The result of super is returned even when the delete item was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        log.debug("onCreateContextMenu");
        // Only messageList is registered for a context menu, so lvMessages is the only case, with
        // an empty header.
        switch (v.getId()) {
            case R.id.lvMessages:
                menu.setHeaderTitle("");
                menu.add(0, 1, 0, R.string.actDelete);
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView");
        // context is the activity. The adapter, Conversation.formattedDate and the listener all
        // use it, so they rely on onCreateView having run.
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_messaging, container, false);
        loginLayout = (LinearLayout) v.findViewById(R.id.llLogin);
        final EditText txtLoginName = (EditText) loginLayout.findViewById(R.id.txtLoginName);
        final EditText txtLoginPassword = (EditText) loginLayout.findViewById(R.id.txtLoginPassword);
        loginButton = (Button) loginLayout.findViewById(R.id.btnLogin);
        loginInfoLayout = (LinearLayout) v.findViewById(R.id.llLoginInfo);
        loginNameView = (TextView) loginInfoLayout.findViewById(R.id.tvLoginName);
        logoutButton = (Button) loginInfoLayout.findViewById(R.id.btnLogout);
        startLayout = (LinearLayout) v.findViewById(R.id.llStartMessaging);
        Button btnStartMessaging = (Button) v.findViewById(R.id.btnStartMessaging);
        final AutoCompleteTextView txtRemoteUser = (AutoCompleteTextView) v.findViewById(R.id.txtRemoteUser);
        messageList = (ListView) v.findViewById(R.id.lvMessages);

        btnStartMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String remoteUser = txtRemoteUser.getText().toString();
                // An empty name is ignored. A typed name opens the chat with the online flag
                // false, whatever the user's real status.
                if (!remoteUser.isEmpty()) {
                    openChat(remoteUser, false);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = txtLoginName.getText().toString();
                String pass = txtLoginPassword.getText().toString();
                // A login needs a non-empty name, but the password may be empty. Both are saved
                // before the task runs, because connect receives only the context.
                if (!name.isEmpty()) {
                    AppSettings.setImLoginName(context, name);
                    AppSettings.setImLoginPassword(context, pass);
                    new LoginTask().execute("login");
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoginTask().execute("logout");
            }
        });

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conv = conversations.get(position);
                // A file named just "IM_" gives an empty remoteUser, and its row does not open a
                // chat.
                if (!conv.remoteUser.isEmpty()) {
                    openChat(conv.remoteUser, conv.isConnected());
                }
            }
        });

        setPageTitle(v);
        // Order matters: the panels are set first, then the list is loaded before the adapter is
        // attached, and the list is registered for long-press menus last.
        updateLoginViews(ImSocketClient.getInstance().isLoggedIn());
        loadConversations();
        messageList.setAdapter(adapter);
        messageList.setLongClickable(true);
        registerForContextMenu(messageList);

        if (loginNameView != null) {
            loginNameView.setText(context.getString(R.string.msgLoggedinWithUser, AppSettings.getImLoginName(context)));
        }
        txtLoginName.setText(AppSettings.getImLoginName(context));
        txtLoginPassword.setText(AppSettings.getImLoginPassword(context));
        // The suggestions come from ImSocketClient.users as they stand when the view is created.
        txtRemoteUser.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ImSocketClient.users));

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        log.debug("paused");
        // While the fragment is paused, incoming messages do not touch the list until the next
        // reload.
        ImSocketClient.getInstance().removeListener(messageListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        log.debug("resumed");
        ImSocketClient.getInstance().addListener(messageListener);
    }

}
