/*
 * Sends one query to a list of providers in parallel and passes all replies to a caller once each
 * provider has answered. The constructor creates one PosterThread per provider and gives each the
 * responseValidation setting from the configuration. callThreads starts the threads. Each thread
 * reports through callBackHandler, which stores the response in a shared synchronized list and
 * marks the thread's slot in statusFlag. When every slot shows a reply, the list goes to the
 * IUnitRequest's contProcessing.
 */
package bravitia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/* 
 * UnitRequest contacts the providers with an XML query
 * Used in the unloader interface.
 * 
 */

public class UnitRequest {
	private IUnitRequest callBack;
	private List providerLst;
	private int numResponse;
	private String pQuery;
	/**
	 * Set when the object is constructed, not when the threads start, so each recorded time also
	 * includes any delay before callThreads.
	 */
	private long t0;
	private int timeout;
	private List resultList;
	private List threadPool;
	private int[] statusFlag;	//flag including status for every query thread
	
	/** Constructor */
	public UnitRequest(List providerLst, String pQuery, int timeout, IUnitRequest callBack) {
		this.callBack = callBack;
		this.providerLst = providerLst;
		this.pQuery = pQuery;
		this.timeout = timeout;
		resultList = Collections.synchronizedList(new ArrayList());
    	numResponse = 0;
    	t0 = System.currentTimeMillis();
    	threadPool = new ArrayList();
    	boolean responseValidation;
    	
    	if(StaticStuff.getParam("responseValidation").equals("yes")) {
    		responseValidation = true;
    	} else {
			responseValidation = false;
		}
    	
    	// n becomes the thread number and also the index into statusFlag, so thread k serves the
    	// k-th provider of providerLst.
    	int n = 0;
    	Iterator i = providerLst.iterator();
    	while (i.hasNext()) {
    		Provider p = (Provider)i.next();
    		Thread t = new PosterThread(n, p.getUrlString(), p.getCGIScriptPath(),
    				pQuery, timeout, responseValidation, this);
    		threadPool.add(t);
    		n++;
    		}
    	
    	statusFlag = new int[threadPool.size()];
    	for(int k = 0; k < statusFlag.length; k++) {
    		statusFlag[k] = 0;
    	}
	}
	
	/** called from unloader to start query threads */
	public void callThreads() {
		Iterator i = threadPool.iterator();
		while (i.hasNext()) {		
			PosterThread t = (PosterThread)i.next();
			statusFlag[t.getThreadNumber()] = 1; /* request sent */
			t.start();
		}		
	}
	
	/** called back from query thread to record and process the result */
	public synchronized void callBackHandler(int threadNumber, Response response) {
		
		// Milliseconds since construction, e.g. a reply arriving 2500 ms after t0 records 2500.
		response.setTimeNeeded(timeNeeded());

		synchronized (resultList) {
			resultList.add(response);
		}
		
		numResponse++;
		statusFlag[threadNumber] = 2; /* reply received */
		
		// This method holds the object's lock, so only the call that sets the last remaining flag
		// to 2 sees true and triggers contProcessing.
		if (everybodyFinished()) {
			callBack.contProcessing(resultList);
		}	
	}
	
	public List getResultList() {
		synchronized (resultList) {
			return resultList;
		}
	}

	public int getNumResponse() {
		return numResponse;
	}
	
   
	private int timeNeeded() {
		return (int)(System.currentTimeMillis() - t0);
	}
	
	synchronized private boolean everybodyFinished() {
		boolean result = true;
		
		for(int i = 0; i < statusFlag.length; i++) {
			result = result && (statusFlag[i] == 2);
		}

		return result;
	}


} //end UnitRequest
