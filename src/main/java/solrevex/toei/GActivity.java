/*
 * Hosts the game scene as the activity's content and layers a bottom-centred banner ad, a web
 * overlay with a close button, an interstitial ad and a rewarded ad around it. onCreate builds
 * these once. onPause, onResume and onDestroy then pass each lifecycle step on to the banner and
 * the rewarded ad, and set or clear the scene's keyguardLocked flag. Text entry reaches the scene
 * through shared fields: onActivityResult or onClick fill inputValue, cancelled, userName and
 * userComment, then clear waitingForResult and, for the name-and-comment case, set the scene's
 * resultReady flag.
 */
package solrevex.toei;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import b.d.a.b_2;

import c.b.b.a.a.a0.c_2;
import c.b.b.a.f.a.al2;
import c.b.b.a.f.a.kg;
import c.b.b.a.f.a.tm2;
import c.b.b.a.f.a.ug;
import c.b.b.a.f.a.vg;
import c.b.b.a.f.a.ym2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.anim.GameActivity;

import app.game.ActivityAdListener;
import app.game.DialogState;
import app.game.EndTagClickListener;
import app.game.GameScene;
import app.game.VideoAdListener;
import app.game.WebViewHolder;

import solrevex.toei.billing.BillingDataSource;

public class GActivity extends GameActivity implements View.OnClickListener, b.d.a.a_2.b_2 {
	public GameScene mainView;
	Handler mainHandler = new Handler();
	public Runnable retryTask;
    public Handler timerHandler = new Handler();
    public static final String adUnitIds[] = {
        "AD_UNIT_ID_1","AD_UNIT_ID_2"};
	public Runnable cancelTask = null;
    public Handler delayHandler = new Handler();
	public BillingDataSource billingDataSource;
	public LinearLayout adContainer;
	public AdView adView;
	public InterstitialAd interstitialAd;
	private Handler _1handler = new Handler();
	public Handler _2handler = new Handler();
    public boolean isLoaded = false;
    public WebViewHolder webOverlay;
    public ConnectivityManager connectivityManager;
    public boolean isReady   = false;
    /**
     * Set by request code 1 of onActivityResult: true only when that result came back as
     * RESULT_CANCELED, and reset to false on every other result for that code.
     */
    public boolean cancelled = false;
    public Handler pollHandler = new Handler();
    public EditText[] inputFields = new EditText[3];
    /**
     * Text returned under GETSTRING for request code 1; stays the empty string when no intent came
     * back.
     */
    public String inputValue;
    public Runnable refreshTask;
    public Runnable pendingTask;
    public int retryCount;

    public AdRequest adRequest;
    /**
     * Name and comment from the feedback form, filled by onActivityResult for request code 2 or by
     * onClick; both start empty.
     */
    public String userName = "";
    public String userComment = "";
    public String placeholder = "";
    public boolean waitingForResult;
    public Handler retryHandler = new Handler();
    /**
     * Holds the rewarded ad and its listener. It is created in onCreate and set back to null in
     * onDestroy, and every lifecycle method checks it for null before use.
     */
    public DialogState rewardedAdState;
	
    @Override
    public void onCreate( Bundle savedBundle ){
        super.onCreate( savedBundle );
        requestWindowFeature( Window.FEATURE_NO_TITLE );               
		mainView = new GameScene( this );
		setContentView( mainView );
		connectivityManager = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
		b_2.f( this, "ADMOB_APP_ID" );
		adView = new AdView( this );
		adView.setAdUnitId( "BANNER_AD_UNIT_ID" );
		adView.setAdSize( AdSize.f );
		adContainer = new LinearLayout(this);
		adContainer.setGravity( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// The container starts GONE and is made visible only after loadAd has been called with the
		// request stored in adRequest.
		adContainer.setVisibility( View.GONE );
		adContainer.addView( adView, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		// addContentView stacks the full-screen container over the GameScene set above, so bottom
		// gravity puts the banner at the screen's bottom edge, over the game.
		addContentView( adContainer, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		adRequest = new AdRequest( new AdRequest.Builder() );
		adView.loadAd( adRequest );
		adContainer.setVisibility( View.VISIBLE );
		webOverlay = new WebViewHolder( this, mainView );
		// Web overlay: a web view with a close button on top of it
		webOverlay.frame = new FrameLayout( webOverlay.context.getApplicationContext() );
		webOverlay.webView = new WebView( webOverlay.context );
		webOverlay.frame.addView( webOverlay.webView );
		webOverlay.closeButton = new Button( webOverlay.context );
		webOverlay.closeButton.setText( " 閉じる " );
		webOverlay.closeButton.setTag( "TAG_END" );
		webOverlay.closeButton.setGravity( Gravity.RIGHT );
		webOverlay.closeButton.setOnClickListener( new EndTagClickListener( webOverlay ) );
		// Half-transparent grey (alpha 128 of 255), so the page stays partly visible beneath the
		// button.
		webOverlay.closeButton.setBackgroundColor( Color.argb( 128, 200, 200, 200 ) );
		webOverlay.closeButton.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		webOverlay.frame.addView( webOverlay.closeButton );
		interstitialAd = new InterstitialAd( this );
		interstitialAd.setAdUnitId( "INTERSTITIAL_AD_UNIT_ID" );
		interstitialAd.setAdListener( new ActivityAdListener( this ) );
		// rewardedAdState is null on a new instance, so this block runs once per activity.
		if ( this.rewardedAdState == null ) {
			DialogState state = new DialogState();
			this.rewardedAdState = state;
			state.rewardedAd = null;
			state.listener = null;
			state.loading = false;
			state.loaded = false;
			state.shown = false;
			state.rewarded = false;
			state.closed = false;
			// The listener is created after every flag is reset, so it wraps a state whose flags
			// are all false.
			state.listener = new VideoAdListener( state );
			c.b.b.a.a.a0.b_2 ad = state.rewardedAd = ym2.d().a( this );
			c_2 adListener = state.listener;
			vg adImpl = (vg) ad;
			// Register the listener with the ad service
			synchronized ( adImpl.c_3 ) {
				ug listenerHolder = adImpl.d;
				listenerHolder.a = adListener;
				kg service = adImpl.a;
				if ( service != null ) {
					try {
						service.V( listenerHolder );
					} catch ( RemoteException e ) {
						c.b.b.a.b.a_2.o2( "#007 Could not call remote method.", e );
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The scene is stopped and its drawables released while the reference still exists, so the
		// recursive cleanup has a tree to walk.
		if ( this.mainView != null ) {
			this.mainView.requestStop();
			cleanupView( this.mainView );
		}
		this.mainView = null;
		System.gc();
		// Destroy the banner's ad manager
		tm2 adController = this.adView.a;
		try {
			al2 adManager = adController.h;
			if ( adManager != null ) {
				adManager.destroy();
			}
		} catch ( RemoteException e ) {
			c.b.b.a.b.a_2.o2( "#007 Could not call remote method.", e );
		}
		// The banner is torn down before super.onDestroy; the rewarded ad's cleanup below runs
		// after it.
		super.onDestroy();
		if ( this.rewardedAdState != null ) {
			c.b.b.a.a.a0.b_2 ad = this.rewardedAdState.rewardedAd;
			if ( ad != null ) {
				vg adImpl = (vg) ad;
				synchronized ( adImpl.c_3 ) {
					// The listener slot is cleared under the same lock that onCreate used to set
					// it, so setting and clearing it cannot interleave.
					adImpl.d.a = null;
					kg service = adImpl.a;
					if ( service != null ) {
						try {
							service.j5( new c.b.b.a.d.b_2<>( null ) );
						} catch ( RemoteException e ) {
							c.b.b.a.b.a_2.o2( "#007 Could not call remote method.", e );
						}
					}
				}
				// With both references nulled, any later lifecycle call on this instance skips the
				// rewarded-ad blocks.
				this.rewardedAdState.rewardedAd = null;
			}
			if ( this.rewardedAdState.listener != null ) {
				this.rewardedAdState.listener = null;
			}
			this.rewardedAdState = null;
		}
	}

	@Override
	public void onPause() {
		// Pause the banner's ad manager
		tm2 adController = this.adView.a;
		try {
			al2 adManager = adController.h;
			if ( adManager != null ) {
				adManager.h();
			}
		} catch ( RemoteException e ) {
			c.b.b.a.b.a_2.o2( "#007 Could not call remote method.", e );
		}
		super.onPause();
		if ( this.mainView != null ) {
			// Stays true for the whole paused period until onResume clears it.
			this.mainView.keyguardLocked = true;
		}
		// Unlike onDestroy, this leaves the rewarded ad's listener in place and only passes the
		// activity on.
		if ( this.rewardedAdState != null ) {
			c.b.b.a.a.a0.b_2 ad = this.rewardedAdState.rewardedAd;
			if ( ad != null ) {
				vg adImpl = (vg) ad;
				synchronized ( adImpl.c_3 ) {
					kg service = adImpl.a;
					if ( service != null ) {
						try {
							service.y5( new c.b.b.a.d.b_2<>( this ) );
						} catch ( RemoteException e ) {
							c.b.b.a.b.a_2.o2( "#007 Could not call remote method.", e );
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume the banner's ad manager
		tm2 adController = this.adView.a;
		try {
			al2 adManager = adController.h;
			if ( adManager != null ) {
				adManager.I();
			}
		} catch ( RemoteException e ) {
			c.b.b.a.b.a_2.o2( "#007 Could not call remote method.", e );
		}
		if ( this.mainView != null ) {
			this.mainView.keyguardLocked = false;
		}
		if ( this.billingDataSource != null ) {
			Boolean ownedState = this.billingDataSource.ownedState.d();
			// Purchases are restored when autoRestore is on and the owned state is null or false.
			// For example, a null state with autoRestore true calls restorePurchases, while true
			// skips it.
			if ( (this.billingDataSource.autoRestore) && ( ownedState == null || !(ownedState.booleanValue()) ) ) {
				this.billingDataSource.restorePurchases();
			}
		}
		if ( this.rewardedAdState != null ) {
			c.b.b.a.a.a0.b_2 ad = this.rewardedAdState.rewardedAd;
			if ( ad != null ) {
				vg adImpl = (vg) ad;
				synchronized ( adImpl.c_3 ) {
					kg service = adImpl.a;
					if ( service != null ) {
						try {
							service.M2( new c.b.b.a.d.b_2<>( this ) );
						} catch ( RemoteException e ) {
							c.b.b.a.b.a_2.o2( "#007 Could not call remote method.", e );
						}
					}
				}
			}
		}
	}

	/**
	 * Walks a view tree depth-first and drops drawable references: image sources for ImageButton
	 * and ImageView, progress and thumb for SeekBar, and the background of every view. Example: a
	 * FrameLayout holding an ImageView and a LinearLayout with one SeekBar visits four views. It
	 * clears the image source, the two SeekBar drawables and all four backgrounds.
	 */
	public static final void cleanupView(View view){
		if ( view instanceof ImageButton ) {
			((ImageButton) view).setImageDrawable( null );
		} else if ( view instanceof ImageView ) {
			((ImageView) view).setImageDrawable( null );
		} else if ( view instanceof SeekBar ) {
			((SeekBar) view).setProgressDrawable( null );
			((SeekBar) view).setThumb( null );
		}
		view.setBackgroundDrawable( null );
		if ( view instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup) view;
			// The count is read once; the recursion only clears drawables and never adds or
			// removes children, so every index stays valid.
			int childCount = group.getChildCount();
			for (int j = 0; j < childCount; j++) {
				cleanupView( group.getChildAt(j) );
			}
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent) {
		// Codes other than 1 and 2 fall through the switch with no effect.
		switch (requestCode) {
		case 1: 
			this.inputValue = "";
			if (intent != null) {
				this.inputValue = intent.getStringExtra("GETSTRING");
			}
			this.cancelled = false;
			if (resultCode == RESULT_CANCELED) {
				this.cancelled = true;
			}
			this.waitingForResult = false;
			break;
		case 2: 
			this.userName = "";
			this.userComment = "";
			if (intent != null) {
				this.userName    = intent.getStringExtra("GET_USERNAME");
				this.userComment = intent.getStringExtra("GET_USERCOMMENT");
			}
			// This is set even when no intent came back, so the scene then proceeds with the empty
			// name and comment assigned above.
			this.mainView.resultReady = true;
			this.waitingForResult = false;
			break;
		}
	}

	@Override
	public void onClick( View view ) {
		// Any non-null view counts as a submit. The first two fields are read before cleanupView
		// and setContentView discard the current content.
		if (view != null) {
			this.userName = this.inputFields[0].getText().toString();
			this.userComment = this.inputFields[1].getText().toString();
			cleanupView( findViewById( android.R.id.content ) );
			setContentView( this.mainView );
			this.mainView.resultReady = true;
			this.waitingForResult = false;
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent keyEvent ) {
		// Menu, D-pad, Enter and Delete return false without reaching super, so the superclass
		// handling is skipped for them.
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
		    case KeyEvent.KEYCODE_BACK: {
		    	// Back first closes an active web overlay and stops there; only with no active
		    	// overlay does it reach the superclass handling.
		    	if ( ( webOverlay != null ) && (webOverlay.active) ) { 
		    		webOverlay.reset();
		    		result = false;
		    	} else {
		    		result = super.onKeyUp( keyCode, keyEvent );
		    	}
		    } break;
		    default: {result = super.onKeyUp( keyCode, keyEvent );}
	    }
	    return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults ) {
		switch (requestCode) {
			// Clears the scene's awaitingInput flag whether the permission was granted or denied.
			case 1000: {		
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED);
				mainView.awaitingInput = false;
				break;
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
    
	@Override
	public void onStart() {
		super.onStart();
	}
    
	@Override
	public void onStop() {
		super.onStop();
	}
}
