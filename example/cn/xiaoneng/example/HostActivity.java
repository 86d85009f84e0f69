/*
 * Builds a status text and a contact button in code and initialises the SDK with the site id and
 * server taken from the intent extras. It then logs the user in and shows the result in the status
 * text, while the button opens the chat window through the SDK. ExampleRun reads the public status
 * and contact fields directly. Unread counts are only printed to standard output.
 */
package cn.xiaoneng.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.api.Ntalker;
import cn.xiaoneng.api.inf.NtalkerAPI4User;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;

/**
 * The host app's part: initialises the SDK against a chat server, logs the user in and opens the chat
 * window from a button, as an app would. Extras: "siteId", "server", "uid", "name".
 */
public class HostActivity extends Activity {

    public TextView status;
    public Button contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        contact = new Button(this);
        contact.setText("联系客服");
        root.addView(status);
        root.addView(contact);
        setContentView(root);

        final NtalkerAPI4User sdk = Ntalker.getInstance();
        sdk.initSDK(this, getIntent().getStringExtra("siteId"), getIntent().getStringExtra("server"));
        // The unread listener receives the sender, text, time and count, and only prints them.
        sdk.setOnUnreadMsgListener((uid, name, text, time, count) -> System.out.println("unread " + count + " from " + name + ": " + text));
        // The callbacks post their text change through runOnUiThread because they may run off the
        // main thread. Either outcome leaves the status non-empty.
        sdk.login(getIntent().getStringExtra("uid"), getIntent().getStringExtra("name"), new NtalkerCoreCallback() {
            @Override
            public void successed() {
                runOnUiThread(() -> status.setText("logged in"));
            }

            @Override
            public void failed(int errorcode) {
                runOnUiThread(() -> status.setText("login failed: " + errorcode));
            }
        });
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startChat gets this activity as its context; ExampleRun picks up the Intent it
                // starts.
                sdk.startChat(HostActivity.this);
            }
        });
    }
}
