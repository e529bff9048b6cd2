/*
 * Binds to a messenger service in each of three calendar packages (CZ, PL, SK), registers a reply
 * messenger with each, and relays requests to those that connected. Binding is asynchronous:
 * doBindServices starts the binds, the ServiceConnection callbacks later set the mService fields,
 * and the wait methods poll those fields until they are set or a timeout passes. Replies with what
 * 3 reach the per-language handler and set the isMainCalendar flags that getMainCalendar reads.
 * Every send method skips a language whose messenger is null, so it only reaches services
 * connected at that moment.
 */
package sk.obdelio.app.kalendarsk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import sk.obdelio.app.kalendarsk.data.KalendarDataLanguageSpecific;

public class MessengerServiceConnector {
	/**
	 * When getMainCalendarInfo is true, each connection also asks its service for the
	 * main-calendar flag right after registering.
	 */
	Context context;
    boolean getMainCalendarInfo;
	
	/**
	 * Null until onServiceConnected runs, and again after a disconnect or doUnbindServices;
	 * volatile so the polling loops see values written by the connection callbacks.
	 */
	volatile Messenger mServiceCZ = null;
	volatile Messenger mServicePL = null;
	volatile Messenger mServiceSK = null;
	/**
	 * Hold the result of bindService; a true value means a connection is expected, and only those
	 * languages are waited for in the first polling phase.
	 */
	public boolean mIsBoundCZ;
	public boolean mIsBoundPL;
	public boolean mIsBoundSK;
	/**
	 * Three states: null means no reply has arrived yet; otherwise it holds the flag the service
	 * sent in arg1.
	 */
	volatile Boolean isMainCalendarCZ = null;
	volatile Boolean isMainCalendarPL = null;
	volatile Boolean isMainCalendarSK = null;

	/**
	 * Sent as replyTo when registering and unregistering; the handlers are created here at
	 * construction, so the no-argument Handler attaches to the constructing thread's Looper.
	 */
	final Messenger mMessengerCZ = new Messenger(new IncomingHandlerCZ());
	final Messenger mMessengerPL = new Messenger(new IncomingHandlerPL());
	final Messenger mMessengerSK = new Messenger(new IncomingHandlerSK());

	public MessengerServiceConnector(Context context, boolean getMainCalendarInfo) {
		this.context = context;
		this.getMainCalendarInfo = getMainCalendarInfo;
	}
	
	/**
	 * Handler for incoming CZ messages from service.
	 */
	class IncomingHandlerCZ extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A what 3 reply carries the flag in arg1: any nonzero value, e.g. 1, becomes true and
			// 0 becomes false. Other codes go to the default Handler.
			switch (msg.what) {
				
			case 3: // main calendar info
				isMainCalendarCZ = msg.arg1 == 0 ? false : true;
				break;
			default:
				super.handleMessage(msg);
			}
		}		
	}	

	/**
	 * Handler for incoming PL messages from service.
	 */
	class IncomingHandlerPL extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case 3: // main calendar info
				isMainCalendarPL = msg.arg1 == 0 ? false : true;
				break;
			default:
				super.handleMessage(msg);
			}
		}		
	}	

	/**
	 * Handler for incoming SK messages from service.
	 */
	class IncomingHandlerSK extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case 3: // main calendar info
				isMainCalendarSK = msg.arg1 == 0 ? false : true;
				break;
			default:
				super.handleMessage(msg);
			}
		}		
	}	

	/**
	 * On connect, the binder is wrapped and a what 1 message with replyTo set is sent so the
	 * service can answer through mMessengerCZ. If getMainCalendarInfo is set, a what 3 request
	 * follows. A RemoteException leaves mServiceCZ set.
	 */
	private ServiceConnection mConnectionCZ = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mServiceCZ = new Messenger(service);
			try {
				// register client
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessengerCZ;
				mServiceCZ.send(msg);
				if (getMainCalendarInfo) {
					// ask for main calendar info
					Message msg1 = Message.obtain(null, 3, 0, 0);
					mServiceCZ.send(msg1);
				}
				
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even
				// do anything with it, so there is no need to do anything here.
			}
		}
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the messenger makes the send methods skip CZ; isMainCalendarCZ keeps its
			// last value.
			mServiceCZ = null;
		}
	  };
	  
		private ServiceConnection mConnectionPL = new ServiceConnection() {
			// Called when the connection with the service is established
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mServicePL = new Messenger(service);
				try {
					Message msg = Message.obtain(null, 1);
					msg.replyTo = mMessengerPL;
					mServicePL.send(msg);
					if (getMainCalendarInfo) {
						Message msg1 = Message.obtain(null, 3, 0, 0);
						mServicePL.send(msg1);
					}
				} catch (RemoteException e) {
				}
			}
			// Called when the connection with the service disconnects unexpectedly
			@Override
			public void onServiceDisconnected(ComponentName className) {
				mServicePL = null;
			}
		  };
		  
		private ServiceConnection mConnectionSK = new ServiceConnection() {
			// Called when the connection with the service is established
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mServiceSK = new Messenger(service);
				try {
					Message msg = Message.obtain(null, 1);
					msg.replyTo = mMessengerSK;
					mServiceSK.send(msg);
					if (getMainCalendarInfo) {
						Message msg1 = Message.obtain(null, 3, 0, 0);
						mServiceSK.send(msg1);
					}
				} catch (RemoteException e) {
				}
			}
			// Called when the connection with the service disconnects unexpectedly
			@Override
			public void onServiceDisconnected(ComponentName className) {
				mServiceSK = null;
			}
		  };
	  
	/**
	 * Each bind targets an explicit ComponentName inside the matching calendar package. If
	 * bindService returns false, for example because that package has no such service, the bound
	 * flag stays false and the wait loops do not wait for that language.
	 */
	public void doBindServices() {
		Intent intentCZ = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR");
		intentCZ.setComponent(new ComponentName(
				"sk.obdelio.app.kalendarcz", "sk.obdelio.app.kalendarcz.MessengerService"));
		mIsBoundCZ = context.bindService(intentCZ, mConnectionCZ,
				Context.BIND_AUTO_CREATE);
		Intent intentPL = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR");
		intentPL.setComponent(new ComponentName(
				"sk.obdelio.app.kalendarpl", "sk.obdelio.app.kalendarpl.MessengerService"));
		mIsBoundPL = context.bindService(intentPL, mConnectionPL,
				Context.BIND_AUTO_CREATE);
		Intent intentSK = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR");
		intentSK.setComponent(new ComponentName(
				"sk.obdelio.app.kalendarsk", "sk.obdelio.app.kalendarsk.MessengerService"));
		mIsBoundSK = context.bindService(intentSK, mConnectionSK,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * For each language, a what 2 message carrying the same replyTo used at registration is sent
	 * only if the service connected. Then unbindService runs regardless, and the connection and
	 * messenger are nulled.
	 */
	public void doUnbindServices() {
		// If we have received the service, and hence
		// registered with it, then now is the time to unregister.
		if (mServiceCZ != null) {
			try {
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessengerCZ;
				mServiceCZ.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service
				// has crashed.
			}
		}
		// Detach our existing connection.
		context.unbindService(mConnectionCZ);
		mConnectionCZ = null;
		mServiceCZ = null;
		if (mServicePL != null) {
			try {
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessengerPL;
				mServicePL.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service
				// has crashed.
			}
		}
		// Detach our existing connection.
		context.unbindService(mConnectionPL);
		mConnectionPL = null;
		mServicePL = null;
		if (mServiceSK != null) {
			try {
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessengerSK;
				mServiceSK.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service
				// has crashed.
			}
		}
		// Detach our existing connection.
		context.unbindService(mConnectionSK);
		mConnectionSK = null;
		mServiceSK = null;
	}
	
	/**
	 * Blocks the calling thread in two phases, each polling every 50 ms with a 5000 ms limit. The
	 * first waits until every language whose bind returned true has a messenger. The second waits
	 * until every connected service has reported its flag. Example: with CZ and SK bound and PL
	 * unbound, phase one ends once both connect; if CZ never answers, phase two ends after about 5
	 * s with isMainCalendarCZ still null. Returns true when at least one messenger is set, even if
	 * flags are missing.
	 */
	public boolean waitForBoundServicesAndMainCalendarInfo() {
		boolean allConnected = false;
		
		long startTime = System.currentTimeMillis();
		while (!allConnected) {
			allConnected = true;
			if (mIsBoundSK && (mServiceSK == null)) {
				allConnected = false;
			}
			if (mIsBoundCZ && (mServiceCZ == null)) {
				allConnected = false;
			}
			if (mIsBoundPL && (mServicePL == null)) {
				allConnected = false;
			}
			if ((allConnected) || (System.currentTimeMillis() - startTime) > 5000) {
				break;
			}
			SystemClock.sleep(50);
		}

		// wait for isMainCalendar info
		long startTimeIsMainCalendar = System.currentTimeMillis();
		allConnected = false;
		while (!allConnected) {
			allConnected = true;
			if ((mServiceCZ != null) && (isMainCalendarCZ == null)) {
				allConnected = false;
			}
			if ((mServicePL != null) && (isMainCalendarPL == null)) {
				allConnected = false;
			}
			if ((mServiceSK != null) && (isMainCalendarSK == null)) {
				allConnected = false;
			}
			if ((allConnected) || (System.currentTimeMillis() - startTimeIsMainCalendar) > 5000) {
				break;
			}
			SystemClock.sleep(50);
		}
		
		return (mServiceCZ != null) || (mServicePL != null) || (mServiceSK != null);
	}
		
	/**
	 * Runs the same connection poll as the first phase above, but with a 7000 ms limit and no wait
	 * for the main-calendar flags.
	 */
	public boolean waitForBoundServices() {
		boolean allConnected = false;
		long startTime = System.currentTimeMillis();
		while (!allConnected) {
			allConnected = true;
			if (mIsBoundSK && (mServiceSK == null)) {
				allConnected = false;
			}
			if (mIsBoundCZ && (mServiceCZ == null)) {
				allConnected = false;
			}
			if (mIsBoundPL && (mServicePL == null)) {
				allConnected = false;
			}
			if ((allConnected) || (System.currentTimeMillis() - startTime) > 7000) {
				break;
			}
			SystemClock.sleep(50);
		}

		return (mServiceCZ != null) || (mServicePL != null) || (mServiceSK != null);
	}
	
	/**
	 * The checks run CZ, PL, then SK, and each later match overwrites the earlier one. If several
	 * services report true, SK wins over PL and PL over CZ. Returns null when no flag is true or
	 * none has arrived.
	 */
	public String getMainCalendar() {
		String mainCalendar = null;
		if (isMainCalendarCZ != null)
			if (isMainCalendarCZ) mainCalendar = "sk.obdelio.app.kalendarcz";
		if (isMainCalendarPL != null)
			if (isMainCalendarPL) mainCalendar = "sk.obdelio.app.kalendarpl";
		if (isMainCalendarSK != null)
			if (isMainCalendarSK) mainCalendar = "sk.obdelio.app.kalendarsk";
		
		return mainCalendar;
	}
	
	/**
	 * Sends what 4 to each connected service, with arg1 set to 1 only for the service whose
	 * package name equals calendarAppURI. Example: passing the PL package sends 1 to PL and 0 to
	 * CZ and SK. A null or unknown value sends 0 to all.
	 */
	public void setMainCalendar(String calendarAppURI) {
		if (mServiceCZ != null)
			try {
				Message msg4 = Message.obtain(null, 4,
						"sk.obdelio.app.kalendarcz".equals(calendarAppURI) ? 1 : 0, 0);
				mServiceCZ.send(msg4);
			} catch (RemoteException e) {
				
			}	
		if (mServicePL != null)
			try {
				Message msg4 = Message.obtain(null, 4,
						"sk.obdelio.app.kalendarpl".equals(calendarAppURI) ? 1 : 0, 0);
				mServicePL.send(msg4);
			} catch (RemoteException e) {
				
			}	
		if (mServiceSK != null)
			try {
				Message msg4 = Message.obtain(null, 4,
						"sk.obdelio.app.kalendarsk".equals(calendarAppURI) ? 1 : 0, 0);
				mServiceSK.send(msg4);
			} catch (RemoteException e) {
				
			}	
	}
	
	/**
	 * Sends the time under the key "time" as a what 5 message to each connected service except the
	 * one in this app's own package, as returned by getAppUri.
	 */
	public void setUdalostNotificationLastClickedOrDeletedForOtherCalendars(long time) {
		Bundle data = new Bundle();
		data.putLong("time", time);
		Message msg = Message.obtain(null, 5, data);
		
		String myCalendarAppURI = KalendarDataLanguageSpecific.getAppUri();
		
		if (!myCalendarAppURI.equals("sk.obdelio.app.kalendarcz"))
			if (mServiceCZ != null)
				try {
					mServiceCZ.send(msg);
				} catch (RemoteException e) {
					
				}

		if (!myCalendarAppURI.equals("sk.obdelio.app.kalendarpl"))
			if (mServicePL != null)
				try {
					mServicePL.send(msg);
				} catch (RemoteException e) {
					
				}			
		
		if (!myCalendarAppURI.equals("sk.obdelio.app.kalendarsk"))
			if (mServiceSK != null)
				try {
					mServiceSK.send(msg);
				} catch (RemoteException e) {
					
				}			
	}
	
	/**
	 * Packs the four longs under their own keys into a what 6 message and sends it to every
	 * connected service, including the one in this app's own package.
	 */
	public void createPendingIntents(long eventId, long casUdalostiMin, long casMax, long casUpozorneniaMin) {
		Bundle data = new Bundle();
		data.putLong("eventId", eventId);
		data.putLong("casUdalostiMin", casUdalostiMin);
		data.putLong("casMax", casMax);
		data.putLong("casUpozorneniaMin", casUpozorneniaMin);
		Message msg = Message.obtain(null, 6, data);
		
		if (mServiceCZ != null)
			try {
				mServiceCZ.send(msg);
			} catch (RemoteException e) {
				
			}
		if (mServicePL != null)
			try {
				mServicePL.send(msg);
			} catch (RemoteException e) {
				
			}
		if (mServiceSK != null)
			try {
				mServiceSK.send(msg);
			} catch (RemoteException e) {
				
			}
	}

}
