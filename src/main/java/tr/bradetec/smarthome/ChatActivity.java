/*
 * Shows a one-to-one chat with the user named in the launching intent, backed by an append-only
 * history file in app-private storage. onCreate reads the peer name, loads the last 50 saved lines
 * into messages and binds MessageAdapter, which renders each entry as an incoming or outgoing row.
 * Sending builds a request with TcpMessage, hands it to the ImSocketClient singleton, then appends
 * it to the list and the file. ChatListener is registered with the client only between onResume
 * and onPause; it appends the peer's messages and toggles the send button and offline banner,
 * posting each view or list change to the UI thread.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatActivity extends Activity {

    private static final PrefixedLogger LOG = new PrefixedLogger("ChatActivity");
    /**
     * Peer name; stays non-null after onCreate, falling back to the empty string.
     */
    private String remoteUser = "";
    /**
     * Set only in onCreate from the intent, so listener status updates do not change it.
     */
    private boolean remoteOnline = false;
    /**
     * Derived as "IM_" plus remoteUser, so each peer has its own history file.
     */
    private String historyFile = "";
    private ChatListener listener = new ChatListener();
    /**
     * Shared by the adapter, the send handler and the listener's posted runnable; changed only on
     * the UI thread, each time followed by notifyDataSetChanged.
     */
    private List<TcpMessage> messages = new ArrayList<TcpMessage>();
    EditText composeEditText;
    private MessageAdapter adapter = new MessageAdapter();
    private ListView messageList;
    private Button sendButton;
    LinearLayout userStatusLayout;
    private ImageButton closeButton;
    private TextView statusText;

    /**
     * Reads every line of the file, then keeps the last size lines, each parsed into a TcpMessage.
     * A missing or unreadable file is logged and yields whatever lines were read, often none.
     */
    public static List<TcpMessage> loadHistory(Context context, String fileName, int size) {
        List<TcpMessage> loaded = new ArrayList<TcpMessage>();
        List<String> lines = new ArrayList<String>();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;

        try {
            inputStream = context.openFileInput(fileName);

            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null)
                    lines.add(line);
            }
        } catch (FileNotFoundException e) {
            LOG.error("File not found: " + e.toString());
        } catch (IOException e) {
            LOG.error("Can not read file: " + e.toString());
        } finally {
            if (inputStreamReader != null) try {
                inputStreamReader.close();
            } catch (Exception e) {
            }
            if (inputStream != null) try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        // Keep only the last 'size' lines
        int start = lines.size() - size;
        if (start < 0) start = 0;
        for (int i = start; i < lines.size(); i++)
            loaded.add(new TcpMessage(lines.get(i)));

        return loaded;
    }

    /**
     * Appends one line per message in MODE_APPEND, so loadHistory can rebuild each entry with the
     * TcpMessage string constructor.
     */
    public static void saveMessage(Context context, String fileName, TcpMessage message) {
        OutputStreamWriter outputStreamWriter = null;
        // Runs before toString, so the saved line carries the stamp; the caller's object is
        // changed too.
        message.stampNow();

        try {
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_APPEND));
            outputStreamWriter.write(message.toString() + System.getProperty("line.separator"));

        } catch (IOException e) {
            LOG.error("File write failed: " + e.toString());
        } finally {
            if (outputStreamWriter != null) try {
                outputStreamWriter.close();
            } catch (Exception e) {
            }
        }
    }

    public class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the activity's messages list directly, so position must index into it.
            TcpMessage msg = messages.get(position);
            View vi;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Messages whose from field equals remoteUser use the incoming layout. All others, the
            // ones sent to remoteUser, use the outgoing layout.
            if (msg.from.equals(remoteUser))
                vi = inflater.inflate(R.layout.chat_incoming_list_item, null);
            else
                vi = inflater.inflate(R.layout.chat_outgoing_list_item, null);

            TextView text = (TextView) vi.findViewById(R.id.screen_chat_item_textView);
            TextView date = (TextView) vi.findViewById(R.id.screen_chat_item_textView_date);
            TextView time = (TextView) vi.findViewById(R.id.tvTimeInfo);
            TextView title = (TextView) vi.findViewById(R.id.screen_chat_item_imageView_top_center);
            text.setText(msg.message);
            title.setText(msg.from);

            boolean hideDate = false;
            // The first row always shows its date and sender title; later rows are compared with
            // the row above.
            if (position > 0) {
                TcpMessage pre = messages.get(position - 1);
                Calendar current = Calendar.getInstance();
                Calendar preCal = Calendar.getInstance();
                current.setTime(msg.getDate());
                preCal.setTime(pre.getDate());
                // Day match needs both year and day of year: 23:50 and 00:10 the next morning
                // differ, so the date header shows again.
                hideDate = (current.get(Calendar.YEAR) == preCal.get(Calendar.YEAR)) && (current.get(Calendar.DAY_OF_YEAR) == preCal.get(Calendar.DAY_OF_YEAR));

                // Consecutive messages from one sender show the title only on the first of the
                // run.
                if (pre.from.equals(msg.from))
                    title.setText("");
            }

            if (hideDate) {
                date.setVisibility(View.GONE);
            } else {
                // A new SimpleDateFormat per call avoids sharing one formatter across rows.
                date.setText(new SimpleDateFormat("dd.MM.yyyy").format(msg.getDate()));
                date.setVisibility(View.VISIBLE);
            }

            time.setText(new SimpleDateFormat("HH:mm").format(msg.getDate()));
            return vi;
        }
    }

    public class ChatListener implements ImSocketClient.ImListener {
        @Override
        public String getOpenChatId(TcpMessage msg) {
            // Only the remote user's messages belong to this chat; others are left to the notification.
            if (!remoteUser.equals(msg.from))
                return remoteUser;
            // Reached only for the peer's messages, which are shown at once, so the unread count
            // is reset.
            ImSocketClient.clearUnreadCount(remoteUser);
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter's list changes only on the UI thread, with its notification.
                    messages.add(msg);
                    adapter.notifyDataSetChanged();
                    // Scrolls to the newest row after the list grows.
                    messageList.setSelection(adapter.getCount() - 1);
                }
            });
            // Both branches return the peer name, whatever the sender.
            return remoteUser;
        }

        @Override
        public void onUserStatusChanged(String user, final boolean status) {
            // Status events for other users are ignored.
            if (remoteUser.equals(user)) {
                sendButton.post(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(status);
                    }
                });
                userStatusLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Online hides the offline banner and enables sending; offline shows the
                        // banner and disables the button.
                        userStatusLayout.setVisibility(status ? View.GONE : View.VISIBLE);
                    }
                });
                // The banner text is set only when going offline; coming online just hides it.
                if (!status) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(remoteUser + " " + getString(R.string.notConnected));
                        }
                    });
                }
            }
        }

        @Override
        public void onLoginChanged(final boolean status) {
            sendButton.post(new Runnable() {
                @Override
                public void run() {
                    // Login state alone drives the send button, even if the peer is offline.
                    sendButton.setEnabled(status);
                }
            });
        }

        @Override
        public void onConnectionChanged(boolean status) {
            // Losing the connection disables sending; regaining it changes nothing here, leaving
            // re-enabling to login or user status events.
            if (!status) {
                sendButton.post(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(false);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        messageList = (ListView) findViewById(R.id.screen_chat_listView);
        composeEditText = (EditText) findViewById(R.id.screen_chat_editText_compose);
        sendButton = (Button) findViewById(R.id.screen_chat_button_send);
        userStatusLayout = (LinearLayout) findViewById(R.id.llUserStatus);
        closeButton = (ImageButton) findViewById(R.id.btnClose);
        statusText = (TextView) findViewById(R.id.tvOnlineStatus);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when the text or peer is empty or the client is disconnected,
                // and the typed text then stays in the box.
                String message = composeEditText.getText().toString();
                if (!message.isEmpty() && !remoteUser.isEmpty()) {
                    String msg = TcpMessage.createMessageRequest(AppSettings.getImLoginName(ChatActivity.this), remoteUser, message);
                    ImSocketClient client = ImSocketClient.getInstance();
                    if (client.isConnected()) {
                        composeEditText.setText("");
                        // The field is cleared and the request sent before the message is added
                        // locally, saved to the history file and shown.
                        client.send(msg);
                        TcpMessage sent = new TcpMessage(msg);
                        messages.add(sent);
                        ChatActivity.saveMessage(ChatActivity.this, historyFile, sent);
                        adapter.notifyDataSetChanged();
                        messageList.setSelection(adapter.getCount() - 1);
                    }
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userStatusLayout.setVisibility(View.GONE);
            }
        });

        // Sets the result code 1 returned to the caller whenever this activity finishes.
        setResult(1);
        if (getIntent() != null) {
            remoteUser = getIntent().getStringExtra("remoteUser");
            remoteOnline = getIntent().getBooleanExtra("userStatus", false);
        }
        // A recreated activity whose intent carries no user takes the name saved by
        // onSaveInstanceState.
        if ((remoteUser == null || remoteUser.isEmpty()) && savedInstanceState != null) {
            remoteUser = savedInstanceState.get("remoteUser").toString();
            remoteOnline = getIntent().getBooleanExtra("userStatus", false);
        }
        if (remoteUser == null) remoteUser = "";
        // An empty user still gives a file name, "IM_".
        historyFile = "IM_" + remoteUser;
        ImSocketClient.clearUnreadCount(remoteUser);
        // The initial online flag decides the send button, banner and status text until the
        // listener reports changes.
        sendButton.setEnabled(remoteOnline);
        if (!remoteOnline)
            statusText.setText(remoteUser + " " + getString(R.string.notConnected));
        userStatusLayout.setVisibility(remoteOnline ? View.GONE : View.VISIBLE);

        setTitle(remoteUser);
        getActionBar().setIcon(R.drawable.messaging_48);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Only the last 50 saved messages are loaded before the adapter is attached.
        messages.addAll(loadHistory(this, historyFile, 50));
        messageList.setAdapter(adapter);
        if (adapter.getCount() > 0)
            messageList.setSelection(adapter.getCount() - 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the intent gives no user.
        outState.putString("remoteUser", remoteUser);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_clear) {
            // Clearing empties both the in-memory list and the history file; a failed delete is
            // ignored.
            messages.clear();
            try {
                deleteFile(historyFile);
            } catch (Exception e) {
            }
            adapter.notifyDataSetChanged();
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug("paused");
        // While paused the listener is detached, so incoming messages are not added to this list.
        ImSocketClient.getInstance().removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug("resumed");
        // Reattaches the same listener instance that onPause removed.
        ImSocketClient.getInstance().addListener(listener);
        if (!remoteOnline) {
            // Asks the server for the peer's status; since remoteOnline is never updated after
            // onCreate, this repeats on each resume when the peer was offline at launch.
            ImSocketClient.getInstance().send(TcpMessage.createUserRequest(remoteUser));
        }
    }
}
