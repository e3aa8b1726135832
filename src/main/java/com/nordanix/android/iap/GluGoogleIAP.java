package com.nordanix.android.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Runs as an Android service but is also built directly by the app. All state is static, so the
 * service instance the system creates and the one the app constructs share it.
 */
public class GluGoogleIAP extends Service implements ServiceConnection
{
	/**
	 * Public key used to verify signed purchase data. Replaced by the key passed to the constructor.
	 */
	private static String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	private static final int TRANSACTION_STATE_NONE = 0;
	private static final int TRANSACTION_STATE_ACTIVE = 1;
	private static final int TRANSACTION_STATE_SUCCESS = 2;
	private static final int TRANSACTION_STATE_FAILED = 3;
	private static final int TRANSACTION_STATE_CANCELLED = 4;
	private static final int IAP_CONNECT_DO_NOT_RETRY				= 0xFACADE;
	private static final int IAP_CONNECT_RETRY_TIMER				= 10000;
    private static final String DB_INITIALIZED = "db_initialized";
    private static final String DEFAULT_LANGUAGE = "en";
    
	private static boolean m_restoredTransactions;
	private static boolean m_restoreTransactionsInProgress;
	private static int m_transactionState;
	private static boolean m_initialized;
	
	private static final String GOOGLE_IAP_FAILED_STRING = "~";
	
	private static final Object ITEM_MANAGEMENT_LOCK = new Object();
	
	private static int m_initRetryTimer;
	private static Handler m_handler = null;

	/*
	 * WARNING: Be careful changing any of the following class static variables.  In certain circumstances,
	 * android will not destroy/re-create the IAP service, so make sure that
	 * everything is set up properly for next run.  If there are certain fields that need to be maintained
	 * from run to run, be sure they are not wiped or reset here.  Always re-init
	 * the static variables to null or their initial value.
	 */
	private static IMarketBillingService m_billingService;
	/**
	 * Requests waiting for the billing service to connect. They are run in insertion order by
	 * runPendingRequests once onServiceConnected fires.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests;
	/**
	 * Requests already sent, keyed by the request id the service returned. Only ids of zero or
	 * more are stored, so a response code carrying any other id finds nothing here.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests;
	private static GluPurchaseObserver m_purchaseObserver;
	private static boolean m_billingVerified;
	private static boolean m_billingSupported;
	private static Thread m_buyProductThread;
	private static GIAPSaveFile m_purchasedItemLog;
	private static GIAPSaveFile m_refundedItemLog;

	
	/**
	 * The public Glu activity instance *must* be set properly on this static variable!
	 */
	public static Activity m_activity = null;
	
	public static GluGoogleIAP instance = null;
	
	// Methods
	public GluGoogleIAP()
	{
		GluDebug.DDD("Glu IAP", "ggiap instantiated by system. (don't initialize anything)");
	}
	
	
	public GluGoogleIAP(Activity act, String key)
	{
		// Statics are reset first, so the key and activity assigned below are not wiped by the
		// reset.
		initStatics();

		BASE64_ENCODED_PUBLIC_KEY = key;
		
		m_activity = act;
		GluDebug.DDD("Glu IAP", "ggiap instantiated intentionally");
		instance = this;
		// Gives this instance a context without a system start, so bindService and unbindService
		// work on it.
		attachBaseContext(m_activity);
		// Comes after instance is assigned because the requests started by init reach
		// bindToMarketBillingService through instance.
		init();
	}
	
	
	private void initStatics()
	{
		GluDebug.DDD("Glu IAP", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\ninitializing statics\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_billingService = null;
		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();
		m_handler = null;
		m_purchaseObserver = null;
		m_billingVerified = false;
		// Billing is assumed supported until checkBillingSupported fails or the observer reports
		// otherwise.
		m_billingSupported = true;
		m_initRetryTimer = IAP_CONNECT_DO_NOT_RETRY;
		m_transactionState = TRANSACTION_STATE_NONE;
		m_restoredTransactions = false;
		m_restoreTransactionsInProgress = false;
		m_initialized = false;
		m_buyProductThread = null;
		m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
		m_refundedItemLog = new GIAPSaveFile("giapr.dat");
	}
	
	
	public boolean	isIAPSupported()
	{
		boolean supported = true;

		// API levels below 4 are always reported as unsupported, whatever m_billingSupported
		// holds.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT)
		{
			supported = false;
		}
		else
		{
			supported = m_billingSupported;
		}
		
		return supported;
	}
	
	
	/**
	 * 
	 * Start a new thread to buy the product.  This also serves to sleep the main
	 * rendering thread, letting buyProduct return quickly.
	 * 
	 * Setting the transaction state to "active" here (instead of in the thread)
	 * ensures it's set when the initial GUI boxes show.
	 * @param productId the product id assigned to the product in Android Market
	 */
	public void buyProduct(final String productId)
	{
		// Set before the checks. A call made while a purchase thread is running still leaves the
		// state ACTIVE. When billing is unsupported it becomes FAILED at once.
		m_transactionState = TRANSACTION_STATE_ACTIVE;
		
		if(m_buyProductThread != null)
		{
			GluDebug.DDD("Glu IAP", "Attempted to buy product while purchase in progress.");
		}
		else if(m_billingSupported == false)
		{
			m_transactionState = TRANSACTION_STATE_FAILED;
		}
		else
		{
			m_buyProductThread = new Thread()
			{
				@Override
				public void run()
				{
					// Wait a moment before the buy product request is made.
					try
					{
						Thread.sleep(1000);
					}
					catch(Exception ex)
					{
						GluDebug.DDD("Glu IAP", "Sleep for 1000 ms interrupted...somehow." + ex);
					}
					
					// The request is made on the main thread, where the billing service's callbacks
					// use the same request queues.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							// An activity destroyed during the wait leaves nothing to request with,
							// so the purchase fails.
							if(m_activity == null)
								m_transactionState = TRANSACTION_STATE_FAILED;
							else
								// Product ids are sent in lower case, so "Gem_Pack" is requested
								// as "gem_pack".
								doBuyProduct(productId.toLowerCase());

							// Cleared whatever the outcome, which lets the next buyProduct start a
							// new thread.
							m_buyProductThread = null;
						}
					});
				}
			};
			m_buyProductThread.start();
		}
	}
	
	
	/**
	 * Sends the purchase request for the given product and marks the transaction
	 * as failed if the request could not be started.
	 * @param realProductId the product id of the item
	 */
	private void doBuyProduct(String realProductId)
	{
		
			GluDebug.DDD("Glu IAP", "Requesting purchase for " + realProductId);
			String product = realProductId;
			// A true result only means the request was sent or queued for a pending bind. The
			// final state comes later from the response code or the purchase state change.
			if(!requestPurchase(product))
			{
				GluDebug.DDD("Glu IAP", "Request purchase failed for some reason. (probably bad connection)");
				m_transactionState = TRANSACTION_STATE_FAILED;
			}
	}
	
	
	/**
	 * Registers the purchase observer on first use and checks whether billing is supported.
	 */
    public void init()
    {
        GluDebug.DDD("Glu IAP", "init (google)");
    	if(!m_initialized)
    	{	
    		// Done once per initStatics cycle, so repeated init calls do not register a second
    		// observer. m_handler is null at this point.
    		m_purchaseObserver = new GluPurchaseObserver(m_handler);
    		ResponseHandler.register(m_purchaseObserver);
    	}

    	// runRequest returns false only when the service is not connected and binding fails. A
    	// queued check counts as supported until the observer's onBillingSupported reports the
    	// real answer.
    	if(checkBillingSupported() == false)
    	{
    		m_billingSupported = false;
    		m_initRetryTimer = IAP_CONNECT_RETRY_TIMER;
    	}
    	
    	m_initialized = true;
    }

    
    /**
     * Returns the transaction status.  There are enum values defined above.  This is used by
     * managment java functions to detect failed transactions and display notices, or take other
     * actions.
     * @return one of the TRANSACTION_STATE_* enum values
     */
    public int getTransactionStatus()
    {
    	return m_transactionState;
    }
    
    
    /**
     * Both arguments are ignored. The result is always "~".
     */
    public String getAttribute(int event, String productId)
    {
    	return GOOGLE_IAP_FAILED_STRING;
    }
    
    
    /**
     * Returns true if Google's In App Purchasing service is connected, or
     * false if it failed to connect or could not be connected.
     * @return true if connected, false if not supported or disconnected
     */
    public boolean isGoogleServiceConnected()
    {
    	// Reflects the supported flag, not whether m_billingService is currently bound.
    	return m_billingSupported;
    }
    
    
    /**
     * Retrieves the first product that has been purchased and not handled.  It also removes it
     * as well, clearing its flags, so this will only return an item once.
     * @return the product ID of the next unhandled purchased item
     */
    public String retrieveProduct()
    {
    	// Returns null when every logged purchase is already consumed.
    	String res = null;
    	if(m_purchasedItemLog.hasUnhandledItems())
    	{
    		res = m_purchasedItemLog.getTopItem().productId;
    		// Consumed items stay in the file, so the same longId is still rejected by addItem
    		// later. Each purchase is therefore handed out only once.
    		m_purchasedItemLog.removeTopItem();
    	}
    	
    	return res;
    }
    
    
    private void storeItemToAdd(String realProductId, long longId)
    {
    	m_purchasedItemLog.addItem(realProductId, longId);
    }
    
    
    private void storeItemToRemove(String realProductId, long longId)
    {
    	m_refundedItemLog.addItem(realProductId, longId);
    }
        
    
    /**
     * Needs to be called in the on destroy of the main activity.  This unbinds and unregisters
     * the IAP service.
     */
    public void onIAPDestroy()
    {
    	GluDebug.DDD("Glu IAP", "onIAPDestroy()");
    	// The activity is cleared after unbinding. Any later request that builds a bundle needs
    	// m_activity.
    	ResponseHandler.unregister(null);
    	unbind();
    	m_activity = null;
    }
    

	private boolean bindToMarketBillingService()
	{
		boolean result = false;
		
		// Binding uses this service's own context, which attachBaseContext set from the activity.
		// Without an activity there is nothing to bind with.
		if(m_activity == null)
		{
			GluDebug.DDD("Glu IAP", "bindToMarketBillingService() before activity instantiated.");
		}
		else
		{
			try
			{
				GluDebug.DDD("Glu IAP", "binding to Market billing service");
				Intent i = new Intent("com.android.vending.billing.MarketBillingService.BIND");
				if(i == null)
				{
					GluDebug.DDD("Glu IAP", "Could not create market billing service intent...");
				}
				else
				{
					boolean bindResult = bindService(i, this, BIND_AUTO_CREATE);
	
					if (bindResult)
					{
						result = true;
					}
					else
					{
						GluDebug.DDD("Glu IAP", "Could not bind to service.");
					}
				}
			}
			catch(SecurityException ex)
			{
				GluDebug.DDD("Glu IAP", "Security exception: " + ex);
			}
		}
		
		return result;
	}



	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
        GluDebug.DDD("Glu IAP", "GluGoogleIAP - on service connected");
        m_billingService = IMarketBillingService.Stub.asInterface(service);
        // Drains the requests that were queued while the bind was in progress.
        runPendingRequests();
	}
	
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
        GluDebug.DDD("Glu IAP", "on service disconnected");
        // Clearing the binder makes the next runRequest bind again and queue its request.
        m_billingService = null;
	}
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
        GluDebug.DDD("Glu IAP", "on service bind");
		// Nothing can bind to this service. It is driven only by start intents that reach onStart.
		return null;
	}
	
	
	/**
	 * Unbind the service.  Do it without throwing an exception (which is annoying) if it's not connected
	 * or something weird.
	 */
	public void unbind()
	{
		try
		{
	    	// Unbind from service
			unbindService(this);
		}
		catch(IllegalArgumentException ex)
		{
			// do nothing
		}

	}

	
	/**
	 * It is up to the management application to track status of whether it's ready to retore
	 * transactions yet.  It may happen immediately, or several seconds later.....we don't know.
	 */
	private void managedCallRestoreTransactions()
	{
		// While the in-progress flag is set, further calls make no request.
		if(!m_restoreTransactionsInProgress)
		{
			GluDebug.DDD("Glu IAP", "managedCallRestoreTransactions() [FIXME: this is not complete]");
			m_restoreTransactionsInProgress = true;
			
			SharedPreferences prefs = m_activity.getPreferences(MODE_PRIVATE);
			boolean dbInitialized = prefs.getBoolean(DB_INITIALIZED, false);
			// DB_INITIALIZED is written only after a RESULT_OK restore response. Until then, each
			// call on a fresh flag asks Market to restore again.
			if (!dbInitialized)
			{
				m_restoredTransactions = restoreTransactions();
			}
			else
			{
				m_restoredTransactions = true;
				m_restoreTransactionsInProgress = false;
			}
		}
	}
	
	
    @Override
    public void onStart(Intent intent, int startId)
    {
    	GluDebug.DDD("Glu IAP", "ggi ~~ onstart");
    	// Commands run only when the app has constructed the instance and set the activity. Starts
    	// on a system-created instance with no activity are ignored silently.
    	if(instance != null && m_activity != null)
    	{
            handleCommand(intent, startId);    		
    	}
    	else if(m_activity != null)
    	{
    		GluDebug.DDD("Glu IAP", "Unauthorized GluGoogleIAP service creation blocked.");
    	}
    }

    
    private boolean checkBillingSupported()
    {
        GluDebug.DDD("Glu IAP", "Checkkkkk billing supported");
        return new CheckBillingSupported().runRequest();
    }
    
	
	/**
     * Sends the given request to Android Market to make a purchase.
     * @param productId
     *            the id of the product to purchase; must match a product that is
     *            managed by the publisher's account and that is published
     * @return true if the request successfully completed; false if there was an
     *         error attempting to start the purchase request
     */
	private boolean requestPurchase(String productId)
    {
        return new RequestPurchase(productId).runRequest();
    }
    
    
    /**
     * Sends the given request to Android Market, asking for a restore of all
     * previously purchased products.
     * 
     * @return true if the request successfully completed; false if there was an
     *         error attempting to start the purchase request
     */
    private boolean restoreTransactions()
    {
        return new RestoreTransactions().runRequest();
    }
    
    
    private boolean confirmNotifications(int startId, String[] notifyIds)
    {
        return new ConfirmNotifications(startId, notifyIds).runRequest();
    }
    
    
    private boolean getPurchaseInformation(int startId, String notifyId)
    {
        return new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
    }
    
    
    /**
     * Parses a command from an incoming intent and dispatches it to the
     * appropriate handler.
     *
     * @param intent the intent containing the command
     * @param startId the start ID for this command
     */
    private void handleCommand(Intent intent, int startId)
    {
        // A null intent carries no action, so nothing is dispatched.
        if(intent == null)
        {
        	if(m_activity != null)
        	{
        		GluDebug.DDD("Glu IAP", "Why the hell are we getting null intents here? GAH...");
        	}
        }
        else
        {
	        String action = intent.getAction();
	        GluDebug.DDD("Glu IAP", "handleCommand() action: " + action);
	        if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action))
	        {
	            String[] notifyIds = intent.getStringArrayExtra("notification_id");
	            confirmNotifications(startId, notifyIds);
	        }
	        else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
	        {
	            String notifyId = intent.getStringExtra("notification_id");
	            getPurchaseInformation(startId, notifyId);
	        }
	        else if("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
	        {
	            String signedData = intent.getStringExtra("inapp_signed_data");
	            String signature = intent.getStringExtra("inapp_signature");
	            purchaseStateChanged(startId, signedData, signature);
	        }
	        else if("com.android.vending.billing.RESPONSE_CODE".equals(action))
	        {
	            // A missing id becomes -1, which never matches a stored request because only
	            // non-negative ids go into m_sentRequests.
	            long requestId = intent.getLongExtra("request_id", -1L);
	            // A missing response code is treated as RESULT_ERROR.
	            int responseCodeIndex = intent.getIntExtra("response_code",
	                    Consts.ResponseCode.RESULT_ERROR.ordinal());
	            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
	            checkResponseCode(requestId, responseCode);
	        }
        }
    }
     
    
    /**
     * Called when Android Market notifies the application that an item's purchase
     * state has changed. Verifies the signed data, forwards each purchase to the
     * response handler and confirms the received notifications.
     *
     * @param startId        the start ID for this command
     * @param signedData     signed purchase data (contains the JSON purchase data)
     * @param signature      the signature for the signed data
     */
    private void purchaseStateChanged(int startId, String signedData, String signature)
    {
    	GluDebug.DDD("Glu IAP", "purchaseStateChanged("+startId+", "+signedData+", "+signature+")");
        ArrayList<Security.VerifiedPurchase> purchases;
        // A null result means verification failed. Nothing is forwarded or confirmed in that case.
        purchases = Security.verifyPurchase(signedData, signature, BASE64_ENCODED_PUBLIC_KEY);
        
        if(purchases != null)
        {
        	ArrayList<String> notifyList = new ArrayList<String>();
        	for(Security.VerifiedPurchase vp : purchases)
	        {
        		GluDebug.DDD("Glu IAP", "purchaseStateChanged.purchases "+vp.productId);
	            if (vp.notificationId != null)
	            {
	                notifyList.add(vp.notificationId);
	            }
	            
	            // Each purchase is forwarded before its notification is confirmed.
	            ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId,
	                    vp.orderId, vp.purchaseTime, vp.developerPayload);
	        }
	        
	        if (!notifyList.isEmpty())
	        {
	            String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
	            GluDebug.DDD("Glu IAP", "notifying purchases, count="+notifyIds.length);
	            for(int i=0; i<notifyIds.length; i++)
	            	GluDebug.DDD("Glu IAP", i+"="+notifyIds[i]);
	            // Notifications are confirmed only if the last save of the purchase log succeeded.
	            // Market sends unconfirmed notifications again, which gives the log another chance
	            // to record them.
	            if(m_purchasedItemLog.isValid()) confirmNotifications(startId, notifyIds);
	        }
        }
    }
    
    
    /**
     * Called when Android Market sends a response code for a request. Failed or
     * cancelled purchase requests update the transaction state before the request
     * is told about the response.
     *
     * @param requestId  the request identifier
     * @param responseCode  the response code for the request
     */
    private void checkResponseCode(long requestId, Consts.ResponseCode responseCode)
    {
        GluDebug.DDD("Glu IAP", "received response for request " + requestId + ": " + responseCode);
        BillingRequest request = m_sentRequests.get(requestId);
        // A response for an unknown or already handled request id is ignored.
        if(request != null)
        {
        	// Shares the lock with onPurchaseStateChange so the two paths do not interleave their
        	// transaction state updates.
        	synchronized(ITEM_MANAGEMENT_LOCK)
            {
                if(request instanceof RequestPurchase)
                {
                    if(responseCode != Consts.ResponseCode.RESULT_OK)
                        if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
                            m_transactionState = TRANSACTION_STATE_CANCELLED;
                        else
                            m_transactionState = TRANSACTION_STATE_FAILED;
                }
            }
            // Removed only after the callback, so each request id is answered at most once.
            request.responseCodeReceived(responseCode);
            m_sentRequests.remove(requestId);
        }
    }
    
	    
    /**
     * Runs any pending requests that are waiting for a connection to the
     * service to be established.  This runs pending requests in the order that
     * they were created.
     */
    private void runPendingRequests()
    {
        GluDebug.DDD("Glu IAP", "runPendingRequests()");
        // Requests built with start id -1 never raise this value. A batch made only of them leaves
        // the service running.
        int maxStartId = -1;
        for(;;)
        {
            BillingRequest request = m_pendingRequests.peek();
            if(request == null)
            {
                break;
            }
            
            // Run until we reach the first request that can't run yet.
            if(request.runIfConnected())
            {
                m_pendingRequests.remove();
                if(maxStartId < request.getStartId())
                    maxStartId = request.getStartId();
            }
            else
            {
            	GluDebug.DDD("Glu IAP", "short circuited out");
            	// The service dropped between requests. Rebinding leaves the remaining requests
            	// queued for the next onServiceConnected.
            	bindToMarketBillingService();
                return;
            }
        }
        
        if(maxStartId >= 0)
        {
        	GluDebug.DDD("Glu IAP", "stopping service, startId: " + maxStartId);
            // stopSelf(int) stops the service only if maxStartId is the newest start id. If
            // requests started at ids 3 and 5 ran, this calls stopSelf(5), and a start with id 6
            // keeps the service alive.
            stopSelf(maxStartId);
        }
        GluDebug.DDD("Glu IAP", "end runPendingRequests()");
    }
    
    
    /**
     * The base class for all requests that use the MarketBillingService. Each
     * derived class overrides the run() method to call the appropriate service
     * interface. This class is responsible for staying in touch with the
     * service so that we can determine whether a request can be executed
     * immediately or needs to be pended.
     */
    public static abstract class BillingRequest
    {
        /**
         * The request sent to the billing service.
         */
        protected long m_requestId;
        /**
         * The service start id that caused this request, or -1 when the request must never stop
         * the service.
         */
        private final int m_startId;

        public BillingRequest(int startId)
        {
        	GluDebug.DDD("Glu IAP", "BillingRequest ctor");
            m_startId = startId;
        }
        
        public int getStartId()
        {
            return m_startId;
        }
        
        /**
         * Returns true when the request was sent or queued behind a successful bind. Returns false
         * only when binding fails, and the request is then dropped.
         */
        public boolean runRequest()
        {
        	boolean result = true;
        	
            if(!runIfConnected())
            {
            	boolean bindResult = instance.bindToMarketBillingService();
            	
    			if(bindResult)
    			{
    				GluDebug.DDD("Glu IAP", "Adding pending request...");
                	m_pendingRequests.add(this);
    			}
    			else
    			{
    				result = false;
    			}
            }
            
            return result;
        }
        
        /**
         * Try running the request directly if the service is already connected.
         *
         * @return true if the request ran successfully; false if the service
         * needs to be connected
         */
        public boolean runIfConnected()
        {
            GluDebug.DDD("Glu IAP", getClass().getSimpleName());
            if (m_billingService != null)
            {
                try
                {
                    // A successful call counts as run even when the returned id is negative. Such
                    // a request is simply not tracked for a response code.
                    m_requestId = run();
                    GluDebug.DDD("Glu IAP", "request id: " + m_requestId);
                    if(m_requestId >= 0)
                    {
	                    m_sentRequests.put(m_requestId, this);
                    }
                    
                    return true;
                }
                catch (RemoteException e)
                {
                    onRemoteException(e);
                }
            }
            return false;
        }
        
        /**
         * Called when the remote billing service crashes.
         *
         * @param e The exception thrown from the server.
         */
        protected void onRemoteException(RemoteException e)
        {
            GluDebug.DDD("Glu IAP", "remote billing service crashed " + e);
            // Clearing the binder makes later requests rebind instead of calling a dead service.
            m_billingService = null;
        }
        
        /**
         * The derived class calls the appropriate MarketBillingService method to
         * run the request. This method should call the interface method
         * directly on the MarketBillingService.
         *
         * @throws android.os.RemoteException The process went awry
         *
         * @return the request ID associated with the request
         */
        protected abstract long run() throws RemoteException;
        
        /**
         * Called when a response code for this request has been received.
         * The default implementation here does nothing.
         * Derived classes should override it if necessary.
         *
         * @param responseCode The response code returned for the request
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode)
        {
        }
        
        /**
         * Creates a bundle for a billing request with the
         * "BILLING_REQUEST", "API_VERSION" and "PACKAGE_NAME" keys set.
         * @param method the MarketBillingService method to call
         * @return the bundle for the given method
         */
        protected Bundle makeRequestBundle(String method)
        {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            GluDebug.DDD("Glu IAP", "makeRequestBundle.method - " + method);
            // Every request is built for billing API version 1 and needs m_activity for the
            // package name.
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", m_activity.getPackageName());
            GluDebug.DDD("Glu IAP", "makeRequestBundle.package - " + m_activity.getPackageName());
            return request;
        }
        
        /**
         * Logs the response from Android Market for debugging.
         * @param method the MarketBillingService method that was called
         * @param response the response bundle received from Android Market
         */
        protected void logResponseCode(String method, Bundle response)
        {
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
                    response.getInt("RESPONSE_CODE"));
            GluDebug.DDD("Glu IAP", method + " received " + responseCode.toString());
        }
    }
    
    
    public static class RestoreTransactions extends GluGoogleIAP.BillingRequest
    {
        long m_cryptographicNonce;
        
        public RestoreTransactions()
        {
            super(-1);  // no start ID for this request
        }
        
        @Override
        protected long run() throws RemoteException
        {
            m_cryptographicNonce = Security.generateNonce();
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            // The nonce is sent with the request so the signed reply can be matched to it.
            request.putLong("NONCE", m_cryptographicNonce);
            Bundle response = m_billingService.sendBillingRequest(request);
            logResponseCode("restoreTransactions", response);
            return response.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
        
        @Override
        protected void onRemoteException(RemoteException e)
        {
            super.onRemoteException(e);
            // The nonce was never used, so it is dropped instead of staying registered.
            Security.removeNonce(m_cryptographicNonce);
        }
        
        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode)
        {
        	ResponseHandler.responseCodeReceived(instance, this, responseCode);
        }
    }	  


    public static class CheckBillingSupported extends GluGoogleIAP.BillingRequest
    {
        public CheckBillingSupported()
        {
            super(-1);  // This object is never created as a side effect of starting this
            // service so we pass -1 as the startId to indicate that we should
            // not stop this service after executing this request.
        	GluDebug.DDD("Glu IAP", "~~ CheckBillingSupported");
        }
        
        @Override
        protected long run() throws RemoteException
        {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = m_billingService.sendBillingRequest(request);
            int responseCodeIndex = response.getInt("RESPONSE_CODE");
            GluDebug.DDD("Glu IAP", "CheckBillingSupported response code: " +
                    Consts.ResponseCode.valueOf(responseCodeIndex) + "  packageID=" + m_activity.getPackageName());
            // The answer is read from the synchronous response, so no response code broadcast has
            // to be matched to this request.
            boolean billingSupported = (responseCodeIndex == Consts.ResponseCode.RESULT_OK.ordinal());
            ResponseHandler.checkBillingSupportedResponse(billingSupported);
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }
      
    
    public static class ConfirmNotifications extends GluGoogleIAP.BillingRequest
    {
        final String[] m_notifyIds;

        public ConfirmNotifications(int startId, String[] notifyIds)
        {
            super(startId);
            m_notifyIds = notifyIds;
        }
        
        @Override
        protected long run() throws RemoteException
        {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", m_notifyIds);
            Bundle response = m_billingService.sendBillingRequest(request);
            logResponseCode("confirmNotifications", response);
            return response.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }
     
    
    public static class GetPurchaseInformation extends GluGoogleIAP.BillingRequest
    {
        long m_cryptographicNonce;
        final String[] m_notifyIds;
        
        public GetPurchaseInformation(int startId, String[] notifyIds)
        {
            super(startId);
            m_notifyIds = notifyIds;
        }
        
        @Override
        protected long run() throws RemoteException
        {
            m_cryptographicNonce = Security.generateNonce();
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", m_cryptographicNonce);
            request.putStringArray("NOTIFY_IDS", m_notifyIds);
            Bundle response = m_billingService.sendBillingRequest(request);
            logResponseCode("getPurchaseInformation", response);
            return response.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
        
        @Override
        protected void onRemoteException(RemoteException e)
        {
            super.onRemoteException(e);
            Security.removeNonce(m_cryptographicNonce);
        }
    }
    
    
    public static class RequestPurchase extends GluGoogleIAP.BillingRequest
    {
        public final String m_productId;
        public final String m_developerPayload;

        public RequestPurchase(String realProductId)
        {
        	this(realProductId, null);
        }

        public RequestPurchase(String realProductId, String developerPayload)
        {
            super(-1);  // no start ID for this request
            m_productId = realProductId;
            m_developerPayload = developerPayload;
        }
        
        @Override
        protected long run() throws RemoteException
        {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", m_productId);
            GluDebug.DDD("Glu IAP", "run.m_productId - " + m_productId);
            
            if(m_developerPayload != null)
            {
            	request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
                GluDebug.DDD("Glu IAP", "run.m_developerPayload - "+m_developerPayload);            	
            }
            
            Bundle response = m_billingService.sendBillingRequest(request);
            PendingIntent pendingIntent
                    = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
            if(pendingIntent == null)
            {
                GluDebug.DDD("Glu IAP", "Error with requestPurchase");
                // No buy page can be shown, so the purchase fails right away and the invalid id
                // keeps this request out of m_sentRequests.
                m_transactionState = TRANSACTION_STATE_FAILED;
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            else
            {
                Intent intent = new Intent();
                GluDebug.DDD("Glu IAP", "Starting RequestPurchase");
                // The buy page is launched with an empty fill-in intent.
                ResponseHandler.buyPageIntentResponse(pendingIntent, intent);

                long requestId = response.getLong("REQUEST_ID",
                        Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
                GluDebug.DDD("Glu IAP", "Done with RequestPurchase, requestId(this still valid?) = " + requestId);
                return requestId;
            }
        }
        
        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode)
        {
        	ResponseHandler.responseCodeReceived(instance, this, responseCode);
        }
    }
    
    
    /**
     * Append-only log of product ids keyed by longId. Each record is a string, a long, a boolean
     * and 32 reserved bytes. loadFile and saveFile must keep that order.
     */
    private static class GIAPSaveFile
    {
    	
    	private class GIAPSingleItem
    	{
    		private String productId;
    		private boolean consumed;
    		private long longId;
    		private byte[] reserved;
    		
    		public GIAPSingleItem()
    		{
    			productId = null;
    			consumed = false;
    			longId = 0;
    			
    			//32 empty byes at the end
    			reserved = new byte[32];
    			for (int i = 0; i < reserved.length; i++)
    			{
    				reserved[i] = 0;
    			}
    		}
    	}

    	private String m_filename;
    	private Vector<GIAPSingleItem> m_items;
    	private boolean m_loaded;
    	private boolean m_exceptionOnSave;
    	
    	public GIAPSaveFile(String filename)
    	{
    		m_filename = null;
    		m_items = new Vector<GIAPSingleItem>();
    		m_loaded = false;
    		m_exceptionOnSave = false;
    		
    		m_filename = filename;
    	}
    	
    	
    	public boolean isValid()
    	{
    		return !m_exceptionOnSave;
    	}
    	
    	
    	public void addItem(String productId, long longId)
    	{
    		// The file is read at most once per object. After that the in-memory list is the
    		// source for every save.
    		loadFile();
    		// An existing longId is never added twice, even when that item is already consumed.
    		for(int i=0; i<m_items.size(); i++)
    			if(m_items.elementAt(i).longId == longId)
				    return;
    		GIAPSingleItem tmp = new GIAPSingleItem();
    		tmp.productId = productId;
    		tmp.longId = longId;
    		tmp.consumed = false;
    		m_items.add(tmp);
    		saveFile();
    	}
    	
    	
    	public boolean hasUnhandledItems()
    	{
    		loadFile();
    		boolean itemsLeft = false;
    		for(int i=0; i<m_items.size(); i++)
    			if(!m_items.elementAt(i).consumed)
    				itemsLeft = true;
    		return itemsLeft;
    	}
    	
    	
    	/**
    	 * Does not load the file itself. Callers must run hasUnhandledItems first, as
    	 * retrieveProduct does.
    	 */
    	private GIAPSingleItem getTopItem()
    	{
    		for(int i=0; i<m_items.size(); i++)
    			if(!m_items.elementAt(i).consumed)
    				return m_items.elementAt(i);
    		
    		GluDebug.DDD("Glu IAP", "No top item. Crashing now.");
    		return null;
    	}
    	
    	
    	private void removeTopItem()
    	{
    		getTopItem().consumed = true;
    		saveFile();
    	}
    	
    	
    	private void loadFile()
    	{
    		if(m_loaded)
    			return;
    		
    		// Set before reading, so a failed load is not retried and any records read before the
    		// failure stay in the list.
    		m_loaded = true;
    		
    		GluDebug.DDD("Glu IAP", "Loading "+m_filename);
    		
    		FileInputStream fis = null;
    		try
    		{
    			File f = new File(GluUtil.getSecureSaveDirectory()+m_filename);
    			if(f.exists())
    			{
        			fis = GluUtil.getFISCrc32(f);
        			boolean read = false;
        			// Reads whole records until the stream is empty. A truncated record throws and
        			// ends loading at the catch below.
        			while(fis.available() > 0)
        			{
        				GIAPSingleItem tmp = new GIAPSingleItem();
        				tmp.productId = GluUtil.readString(fis);
        				tmp.longId = GluUtil.readLong(fis);
        				tmp.consumed = GluUtil.readBoolean(fis);
        				GluUtil.readByteArray(fis, tmp.reserved);
        				m_items.add(tmp);
        				GluDebug.DDD("Glu IAP", "Loading "+tmp.productId+" "+tmp.longId+" "+tmp.consumed);
        				read = true;
        			}
        			fis.close();
        			// Integrity is checked only when at least one record was read. On failure the
        			// file and every record loaded from it are discarded.
        			if(read && !GluUtil.verifySecureFile(f))
        			{
        				GluDebug.DDD("Glu IAP", "File "+m_filename+" integrity failed.");
        				
        				//delete the file and reset what we've got so far
        				f.delete();
        				m_items.removeAllElements();
        			}
    			}
    		}
    		catch(Exception ex)
    		{
    			GluDebug.DDD("Glu IAP", "Exception loading file "+m_filename+". Come on, you can be cleaner than that.", ex);
    			try { if(fis != null) fis.close(); } catch(Exception closeEx) {}
    		}
    	}
    	
    	
    	private void saveFile()
    	{
    		GluDebug.DDD("Glu IAP", "Saving "+m_filename);
    		FileOutputStream fos = null;
    		try
    		{
    			File trueF = new File(GluUtil.getSecureSaveDirectory()+m_filename);
    			// Records are first written to the file from getTmpSecureFile, then saveSecureFile
    			// is called with the real path.
    			File f = GluUtil.getTmpSecureFile();
    			
    			fos = new FileOutputStream(f, false);
    			for(int i=0; i<m_items.size(); i++)
    			{
    				GluUtil.writeString(fos, m_items.elementAt(i).productId);
    				GluUtil.writeLong(fos, m_items.elementAt(i).longId);
    				GluUtil.writeBoolean(fos, m_items.elementAt(i).consumed);
    				GluUtil.writeByteArray(fos, m_items.elementAt(i).reserved);
    				GluDebug.DDD("Glu IAP", "Saving "+m_items.elementAt(i).productId+" "+m_items.elementAt(i).longId+" "+m_items.elementAt(i).consumed);
    			}
    			fos.close();
    			GluUtil.saveSecureFile(trueF);
    			// A later successful save clears the failure flag, which lets notifications be
    			// confirmed again.
    			m_exceptionOnSave = false;
    		}
    		catch(Exception ex)
    		{
    			GluDebug.DDD("Glu IAP", "Exception saving file "+m_filename+". Come on, you can be cleaner than that."+ex);
    			m_exceptionOnSave = true;
    			try { if(fos != null) fos.close(); } catch(Exception closeEx) {}
    		}
    	}
    	
    	
    	private void deleteFile()
    	{
    		GluDebug.DDD("Glu IAP", "Deleting no longer needed "+m_filename);
    		File f = new File(GluUtil.getSecureSaveDirectory()+m_filename);
    		f.delete();
    	}
    }
    
    
    private static class GluPurchaseObserver extends PurchaseObserver
    {


		public GluPurchaseObserver(Handler handler)
		{
			super(m_activity, handler);
		}

		
		@Override
		public void onBillingSupported(boolean supported)
		{
	        GluDebug.DDD("Glu IAP", "supported: " + supported);
	        m_billingSupported = supported;
	        m_billingVerified = true;
		}

		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState requestState, String itemId,
				int quantity, long purchaseTime, String developerPayload)
		{
			synchronized (ITEM_MANAGEMENT_LOCK)
			{
				// The purchase time serves as the log key. Two notifications with the same
				// purchase time are stored once.
				if(requestState == Consts.PurchaseState.PURCHASED)
				{
					instance.storeItemToAdd(itemId, purchaseTime);
					m_transactionState = TRANSACTION_STATE_SUCCESS;
				}
				else if(requestState == Consts.PurchaseState.REFUNDED)
				{
					// Refunds go to their own log and leave the transaction state unchanged.
					instance.storeItemToRemove(itemId, purchaseTime);
				}
				else if(requestState == Consts.PurchaseState.CANCELED)
				{
					GluDebug.DDD("Glu IAP", "Purchase failed to be processed.");
					m_transactionState = TRANSACTION_STATE_CANCELLED; 
				}
			}
		}
		
		
		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				Consts.ResponseCode responseCode)
		{
	        GluDebug.DDD("Glu IAP", request.m_productId + ": " + responseCode);
	        if (responseCode == Consts.ResponseCode.RESULT_OK)
	        {
	            GluDebug.DDD("Glu IAP", "Purchase successfully sent to server.");
	        }
	        else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
	        {
	            GluDebug.DDD("Glu IAP", "User cancelled.");
	            m_transactionState = TRANSACTION_STATE_CANCELLED;
	        }
	        else
	        {
	            GluDebug.DDD("Glu IAP", "Purchase failed.");
	            m_transactionState = TRANSACTION_STATE_FAILED;
	        }
		}

		
	    @Override
	    public void onRestoreTransactionsResponse(RestoreTransactions request, Consts.ResponseCode responseCode)
	    {
	        GluDebug.DDD("Glu IAP", "completed RestoreTransactions request = " + responseCode);
	        // Only a successful restore marks the database as initialized, so a failed one is
	        // asked again on the next managed call.
	        if(responseCode == Consts.ResponseCode.RESULT_OK)
	        {
		        SharedPreferences prefs = m_activity.getPreferences(MODE_PRIVATE);
		        SharedPreferences.Editor edit = prefs.edit();
		        edit.putBoolean(DB_INITIALIZED, true);
		        // commit writes synchronously, so the flag is stored before this callback returns.
		        edit.commit();
	        }
	    }
    }
}
