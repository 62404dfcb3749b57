/*
 * Shows the text passed in the intent extra "exception" on its own screen, with a back button that
 * leaves it.
 */
package tr.bradetec.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class ExceptionActivity extends BaseActivity {
	private TextView exceptionText;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.exception);
        exceptionText = (TextView)findViewById(R.id.txtException);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        

        Intent intent = getIntent();
        String exceptionMessage = intent.getStringExtra("exception");

    	exceptionText.setText(exceptionMessage);
		
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delegates to onBackPressed, so the button behaves like the system back key.
				onBackPressed();
			}
		});
	}
	
}
