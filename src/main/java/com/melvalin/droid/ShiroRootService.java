/*
 * A foreground service that brings up a tunnel through a root helper and a native core, watches
 * it, retries it and tears it down. Main-thread callbacks only set flags, bump generation and post
 * work to one worker thread. Connect, monitor, retry and cleanup run in order on that worker
 * thread. Each posted task carries the generation it was started for, and live(run) drops the task
 * once wanted is false or a newer generation exists. State changes go out through TunnelState, a
 * broadcast limited to this package and the ongoing notification.
 */
package com.melvalin.droid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ShiroRootService extends Service {
	public static final String CONNECT = "com.melvalin.droid.CONNECT";
	public static final String DISCONNECT = "com.melvalin.droid.DISCONNECT";
	public static final String STATE = "com.melvalin.droid.STATE";

	private static final String TAG = "shiro";
	private static final int NOTICE = 1;

	private HandlerThread thread;
	private Handler worker;
	private BroadcastReceiver networkReceiver;
	/**
	 * This is written on the main thread and read on the worker thread, so it is volatile.
	 */
	private volatile boolean wanted;
	private volatile boolean foreground;
	/**
	 * It is incremented only from main-thread callbacks. Each increment makes every earlier run's
	 * queued or polling tasks stale.
	 */
	private volatile int generation;
	/**
	 * Native core handle. Zero means no core, and both cleanup and the monitor loop depend on that
	 * value.
	 */
	private long core;
	/**
	 * Tunnel file descriptor. -1 means none is open.
	 */
	private int tun = -1;
	private byte[] account;
	/**
	 * Key of the last connected network. While it is empty, the first broadcast only records a key
	 * and never triggers a reconnect.
	 */
	private String network = "";
	private boolean networkOffline;
	/**
	 * Passed to Native.start and advanced by RetryPolicy.next. A negative result means the service
	 * gives up.
	 */
	private int attempt;
	private boolean wasUp;

	@Override
	public void onCreate() {
		super.onCreate();
		thread = new HandlerThread( "shiro-vpn" );
		thread.start();
		worker = new Handler( thread.getLooper() );

		//A transition that never passes through offline is still a link change (Wi-Fi to cellular, for instance).
		networkReceiver = new BroadcastReceiver() {
			public void onReceive( Context context, Intent intent ) {
				ConnectivityManager manager = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
				NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
				if( info == null || !info.isConnected() ) {
					networkOffline = true;
					return;
				}
				// A change in type, subtype or extra info counts as a new link. Coming back from
				// offline reconnects even when the key is unchanged.
				final String current = info.getType() + ":" + info.getSubtype() + ":" + info.getExtraInfo();
				if( network.length() != 0 && (networkOffline || !network.equals( current )) && wanted ) {
					// Bumping the generation stops the current monitor loop and any connect still
					// in progress, so only this reconnect goes on.
					final int run = ++generation;
					worker.post( new Runnable() { public void run() { reconnect( run ); }} );
				}
				network = current;
				networkOffline = false;
			}};
		registerReceiver( networkReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		String action = intent == null ? null : intent.getAction();
		if( DISCONNECT.equals( action ) ) {
			wanted = false;
			// disconnect checks only the generation, because wanted is already false and live()
			// would reject the task.
			final int run = ++generation;
			worker.post( new Runnable() { public void run() { disconnect( run, "off", "" ); } } );
			return START_NOT_STICKY;
		}
		if( !CONNECT.equals( action ) ) return START_NOT_STICKY;
		//Ignore repeated connect requests while an attempt is live.
		if( wanted ) return START_NOT_STICKY;

		wanted = true;
		publish( "connecting", "" );
		final int run = ++generation;
		// startForeground posts the first notice. foreground is still false during the publish
		// above, so that publish does not post a notice.
		startForeground( NOTICE, notice( getString( R.string.connecting ) ) );
		foreground = true;
		worker.post( new Runnable() { public void run() { connect( run ); } } );
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	public boolean protect( int fd ) {
		return Native.rootProtect( new File( getFilesDir(), "rootd.sock" ).getAbsolutePath(), fd );
	}

	@Override
	public void onDestroy() {
		// Destruction while a connection is still wanted is reported as a failure.
		if( wanted ) publish( "failed", "VPN service stopped" );
		wanted = false;
		++generation;
		unregisterReceiver( networkReceiver );
		// Cleanup is queued behind any pending worker task, and those tasks return early because
		// the generation changed. The looper quits only after the native state is released.
		worker.post( new Runnable() { public void run() {
			cleanup();
			thread.getLooper().quit();
		}} );
		super.onDestroy();
	}

	private boolean live( int run ) {
		return wanted && generation == run;
	}

	private void connect( final int run ) {
		if( !live( run ) ) return;
		// This releases any core, descriptor, helper or key left from an earlier attempt before
		// new ones are acquired.
		cleanup();
		SharedPreferences prefs = getSharedPreferences( "shiro", Context.MODE_PRIVATE );
		final String direct = prefs.getString( "direct", "" );
		final String block = prefs.getString( "block", "" );
		String dns = prefs.getString( "dns", "1.1.1.1" );
		try {
			Native.routes( direct, block );
			Native.validateDns( dns, direct, block );
			account = Account.loadOrRegister( this, prefs.getString( "registration_proxy", "" ), new Runnable() { public void run() {
				if( live( run ) ) publish( "registering", "" );
			}} );
			// A liveness check follows each blocking step, because a disconnect or network change
			// may have arrived meanwhile. Whatever was acquired so far is then released.
			if( !live( run ) ) {
				cleanup();
				return;
			}
			RootHelper.start( this );
			if( !live( run ) ) {
				cleanup();
				return;
			}
			tun = Native.rootOpen( new File( getFilesDir(), "rootd.sock" ).getAbsolutePath(), Native.address( account ), dns, direct, block );
			if( !live( run ) ) {
				cleanup();
				return;
			}
			attempt = 0;
			wasUp = false;
			startCore( run, direct, block );
		} catch( IOException e ) {
			failed( run, e.getMessage() );
		} catch( IllegalArgumentException e ) {
			failed( run, "the system refused VPN settings: " + e.getMessage() );
		} catch( SecurityException e ) {
			failed( run, "VPN permission is missing: " + e.getMessage() );
		} catch( IllegalStateException e ) {
			failed( run, "VPN service is unavailable: " + e.getMessage() );
		}
	}

	private void startCore( final int run, final String direct, final String block ) throws IOException {
		if( !live( run ) ) {
			cleanup();
			return;
		}
		publish( "connecting", "" );
		core = Native.start( account, tun, direct, block, attempt, this );
		// The core is polled every 500 ms on the worker thread.
		worker.postDelayed( new Runnable() { public void run() {
			monitor( run, direct, block );
		}}, 500 );
	}

	private void monitor( final int run, final String direct, final String block ) {
		if( !live( run ) || core == 0 ) return;
		if( !Native.rootPing( new File( getFilesDir(), "rootd.sock" ).getAbsolutePath() ) ) {
			failed( run, "root helper stopped" );
			return;
		}
		// State 1 is treated as up and state 2 as ended. Any other value just keeps polling.
		int current = Native.state( core );
		if( current == 1 ) {
			TunnelState.updateStats( Native.stats( core ) );
			if( !wasUp ) {
				wasUp = true;
				attempt = 0;
				publish( "up", "" );
			}
		} else if( current == 2 ) {
			String error = Native.reason( core );
			Native.stop( core );
			core = 0;
			SharedPreferences prefs = getSharedPreferences( "shiro", Context.MODE_PRIVATE );
			attempt = RetryPolicy.next( attempt, wasUp, prefs.getBoolean( "auto_reconnect", true ), prefs.getBoolean( "failover", true ) );
			wasUp = false;
			if( attempt < 0 ) {
				failed( run, error );
				return;
			}
			try {
				// A retry reuses the open tunnel descriptor and the account. Only the core is
				// restarted.
				startCore( run, direct, block );
			} catch( IOException e ) {
				failed( run, e.getMessage() );
			}
			return;
		}
		worker.postDelayed( new Runnable() { public void run() {
			monitor( run, direct, block );
		}}, 500 );
	}

	private void reconnect( int run ) {
		if( !live( run ) ) return;
		//Stop everything before a fresh attempt.
		cleanup();
		connect( run );
	}

	private void failed( int run, String message ) {
		// A stale failure only cleans up. It publishes nothing and does not stop the service.
		if( !live( run ) ) {
			cleanup();
			return;
		}
		wanted = false;
		cleanup();
		publish( "failed", message == null ? "connection failed" : message );
		foreground = false;
		stopForeground( true );
		stopSelf();
	}

	private void disconnect( int run, String status, String error ) {
		if( run != generation ) return;
		cleanup();
		publish( status, error );
		foreground = false;
		stopForeground( true );
		stopSelf();
	}

	/**
	 * The sentinel checks make cleanup safe to repeat. The account bytes are zeroed before the
	 * reference is dropped.
	 */
	private void cleanup() {
		if( core != 0 ) {
			Native.stop( core );
			core = 0;
		}
		if( tun >= 0 ) {
			Native.closeFd( tun );
			tun = -1;
		}
		RootHelper.stop();
		if( account != null ) {
			Arrays.fill( account, (byte) 0 );
			account = null;
		}
	}

	private void publish( String status, String error ) {
		TunnelState.set( status, error );
		// The notification text changes only for the three in-progress states and only while the
		// service is in the foreground.
		if( foreground && (status.equals( "registering" ) || status.equals( "connecting" ) || status.equals( "up" )) ) {
			int title = status.equals( "up" ) ? R.string.connected : status.equals( "registering" ) ? R.string.registering : R.string.connecting;
			((NotificationManager) getSystemService( NOTIFICATION_SERVICE )).notify( NOTICE, notice( getString( title ) ) );
		}
		Intent intent = new Intent( STATE ).setPackage( getPackageName() );
		intent.putExtra( "state", status );
		intent.putExtra( "error", error );
		// Only the worker reads the core for stats, since it may stop the core meanwhile.
		if( Looper.myLooper() == thread.getLooper() && core != 0 ) intent.putExtra( "stats", Native.stats( core ) );
		sendBroadcast( intent );
		// error must be non-null. Every caller passes an empty string when there is no error.
		Log.i( TAG, status + (error.length() == 0 ? "" : ": " + error) );
	}

	private Notification notice( String text ) {
		Intent intent = new Intent( this, MainActivity.class );
		PendingIntent pending = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		Notification notification = new Notification( R.mipmap.ic_launcher, "Shiro", System.currentTimeMillis() );
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		try {
			// The method is found by reflection, so this compiles against an SDK that lacks it. If
			// the runtime lacks it, the service throws IllegalStateException.
			Method legacy = Notification.class.getMethod( "setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class );
			legacy.invoke( notification, this, "Shiro", text, pending );
			return notification;
		} catch( Exception e ) {
			throw new IllegalStateException( "cannot create the foreground notification", e );
		}
	}
}
