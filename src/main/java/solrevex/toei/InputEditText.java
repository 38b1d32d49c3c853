/*
 * Collects text from the user in one of two forms, chosen by the SET_INIT_TYPE extra, and hands it
 * back to the launching activity as an activity result. The value input_name loads the inputedit
 * layout, taking title, hint, starting text and length limit from the intent. Any other value
 * builds a feedback form in code, with a name field, a comment field with a counter, and send and
 * cancel buttons. Send returns RESULT_OK with GET_USERNAME and GET_USERCOMMENT extras; cancel and
 * the Back key return RESULT_CANCELED with no data.
 */
package solrevex.toei;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.game.CharCounterWatcher;
import app.game.HideKeyboardOnBlur;
import app.game.SubmitClickListener;

public class InputEditText extends Activity implements View.OnClickListener {
	public EditText nameEditText;
    public String titleText,hintText,initialText;
    public TextView titleView;
    public Button   confirmButton;
    public int lengthLimit;
	public ScrollView scrollView;
	/**
	 * Only the feedback form fills this array, and only slots 0 (name) and 1 (comment).
	 */
	public EditText[] inputFields = new EditText[3];
	public TextView counterView;
	public Button sendButton;
	public Button cancelButton;
		
	@Override
	public void onCreate( Bundle savedInstance ) {
		super.onCreate( savedInstance );
	    Intent intent = getIntent();
	    String initType = intent.getStringExtra( "SET_INIT_TYPE" );
		// The method is called on the extra itself, so the caller must always put SET_INIT_TYPE in
		// the intent.
		if ( initType.equals( "input_name" ) ) {
			this.initialText = intent.getStringExtra( "GETSTRING" );
			this.setContentView( R.layout.inputedit );
			this.titleText = intent.getStringExtra( "GETTITLESTRING");
			this.hintText  = intent.getStringExtra( "GETHINTSTRING" );
			// The limit falls back to 1 when GETSTEINGLIMIT is missing, so the field then accepts
			// a single character.
			this.lengthLimit = intent.getIntExtra( "GETSTEINGLIMIT", 1 );
			this.titleView = (TextView) findViewById( R.id.textview1 );
			this.titleView.setText( this.titleText );
			this.nameEditText = (EditText) findViewById( R.id.edittext1 );
			this.confirmButton = (Button) findViewById( R.id.button01_id );
			this.nameEditText.setText( this.initialText );
			this.nameEditText.setInputType( InputType.TYPE_CLASS_TEXT );
			this.nameEditText.setHint( this.hintText );
			this.nameEditText.setFilters( new InputFilter[] {new InputFilter.LengthFilter( lengthLimit )} );
			// Confirmation goes through SubmitClickListener rather than this activity's onClick,
			// which acts only on the send and cancel buttons.
			this.confirmButton.setOnClickListener( new SubmitClickListener(this) );
		} else {		
			scrollView = new ScrollView( this );
			this.setContentView( scrollView );
			LinearLayout layout = new LinearLayout( this );
			layout.setOrientation( LinearLayout.VERTICAL );
			scrollView.addView( layout );
			TextView namesView = new TextView( this );
			namesView.setText("お名前またはニックネーム");
			namesView.setTextSize( 16 );
			namesView.setLayoutParams( new LinearLayout.LayoutParams(
					((ViewGroup.LayoutParams) (new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)))) );
			layout.addView( namesView );
			inputFields[0] = new EditText( this );
			inputFields[0].setText( "", android.widget.TextView.BufferType.NORMAL );
			inputFields[0].setHint( "8文字まで" );
			inputFields[0].setInputType( InputType.TYPE_CLASS_TEXT );
			// The name is capped at 8 characters, matching its hint; the comment field below is
			// capped at 300.
			inputFields[0].setFilters( new InputFilter[] { new InputFilter.LengthFilter( 8 )} );
			inputFields[0].setLayoutParams( new LinearLayout.LayoutParams(
					((ViewGroup.LayoutParams) (new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT )))) );
			inputFields[0].setOnFocusChangeListener( new HideKeyboardOnBlur(this) );
			layout.addView( inputFields[0] );
			TextView commentView = new TextView( this );
			commentView.setText("ご意見・ご要望" );
			commentView.setTextSize( 16 );
			commentView.setLayoutParams( new LinearLayout.LayoutParams(
					((ViewGroup.LayoutParams)(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)))) );
			layout.addView( commentView );
			// The counter is created before the comment field but added after it, so it sits right
			// beneath that field; its starting text assumes the field is empty.
			counterView = new TextView( this );
			counterView.setText( "0/300  " );
			counterView.setTextSize( 12 );			
			counterView.setTextColor( Color.GRAY );
			counterView.setGravity( Gravity.RIGHT );
			inputFields[1] = new EditText( this );
			inputFields[1].setText( "", android.widget.TextView.BufferType.NORMAL );
			inputFields[1].setHint( "300文字まで" );
			inputFields[1].setFilters( new InputFilter[] { new InputFilter.LengthFilter( 300 )} );
			inputFields[1].setLayoutParams( new LinearLayout.LayoutParams(
					((ViewGroup.LayoutParams)(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT )))) );		
			// The watcher and the focus listener both receive this activity, which gives them
			// access to its public fields.
			inputFields[1].addTextChangedListener( new CharCounterWatcher(this) );					
			inputFields[1].setOnFocusChangeListener( new HideKeyboardOnBlur(this) );
			layout.addView( inputFields[1] );
			layout.addView( counterView );
			sendButton = new Button( this );
			sendButton.setText( "送信" );
			sendButton.setLayoutParams( new LinearLayout.LayoutParams(
					((ViewGroup.LayoutParams)(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)))) );
			sendButton.setOnClickListener( this );
			layout.addView( sendButton );
			cancelButton = new Button( this );
			this.cancelButton.setText( "キャンセル" );
			this.cancelButton.setLayoutParams( new LinearLayout.LayoutParams(
					((ViewGroup.LayoutParams)(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)))) );
			this.cancelButton.setOnClickListener(this);
			layout.addView(this.cancelButton);
		}
	}
	
	@Override
	public void onClick( View sender ) {
		// Only send returns data. It reads the name and comment from slots 0 and 1 under the keys
		// that GActivity.onActivityResult reads for request code 2.
		if ( sender == sendButton )	{
			Intent intent = new Intent();			
			intent.putExtra( "GET_USERNAME", inputFields[0].getText().toString() );
			intent.putExtra( "GET_USERCOMMENT", inputFields[1].getText().toString() );
			setResult( RESULT_OK, intent );			
		} else {
			if ( sender == cancelButton )	{
				// Cancel passes no intent, so GActivity keeps the empty name and comment it set
				// before checking the intent.
				setResult( RESULT_CANCELED, null );
			} else {
				// Any other sender leaves the form open without setting a result.
				return;
			}
		}
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent keyEvent ) {
		// The listed navigation and edit keys return false without reaching super, which skips the
		// default handling for them.
		boolean result = true;
	    switch ( keyCode ){
	    	// Back is swallowed on key-down and acted on in onKeyUp, so one press cancels exactly
	    	// once.
	    	case KeyEvent.KEYCODE_BACK: {result = false;} break;
	    	case KeyEvent.KEYCODE_MENU: {result = false;} break;
	        case KeyEvent.KEYCODE_DPAD_LEFT: {result = false;} break;
	        case KeyEvent.KEYCODE_DPAD_UP: {result = false;} break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT: {result = false;} break;
	        case KeyEvent.KEYCODE_DPAD_DOWN: {result = false;} break;
	        case KeyEvent.KEYCODE_DPAD_CENTER: {result = false;} break;
	        case KeyEvent.KEYCODE_ENTER: {result = false;} break;
	        case KeyEvent.KEYCODE_DEL: {result = false;} break;
	        default: {result = super.onKeyDown( keyCode, keyEvent );} 
	    }
	    return result;
	 }

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent keyEvent ) {
		boolean result = true;
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_MENU: {result = false;} break;
		    case KeyEvent.KEYCODE_DPAD_LEFT: {result = false;} break;
		    case KeyEvent.KEYCODE_DPAD_UP: {result = false;} break;
		    case KeyEvent.KEYCODE_DPAD_RIGHT: {result = false;} break;
		    case KeyEvent.KEYCODE_DPAD_DOWN: {result = false;} break;
		    case KeyEvent.KEYCODE_DPAD_CENTER: {result = false;} break;
		    case KeyEvent.KEYCODE_ENTER: {result = false;} break;
		    case KeyEvent.KEYCODE_DEL: {result = false;} break;
		    case KeyEvent.KEYCODE_BACK:  {
		    	// Back ends the form the same way as the cancel button, with RESULT_CANCELED and
		    	// no data.
		    	setResult( RESULT_CANCELED, null );
		        finish();
		        result = false;
		    } break;
		    default: {result = super.onKeyUp( keyCode, keyEvent );} 
	    }
	    return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}

	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

}
