package com.ralritix.Utils;

////////////////////////////////////////////////////////////////////////
// ThreadMonitor
// 
// This class monitors active threads
////////////////////////////////////////////////////////////////////////
public class ThreadMonitor implements Runnable {
    private final static long SLEEP_TIME = 1000;
    
    /**
     * The thread is created but not started. Call startThread() once only, because Thread.start()
     * throws on a second call.
     */
    public ThreadMonitor() {
        thisThread = new Thread(this);
    }
    
    //------------------------------------------------------------------------------
    // Implementation of runnable methods
    //------------------------------------------------------------------------------
	public void run() {
		Thread.currentThread().setName("ThreadMonitor");
		// Loops forever, printing every thread to stderr about once a second, and has no exit
		// condition.
		while(true) {
			int i;
			int threadCount;
			Thread t;

			// Display the active threads
			threadCount = Thread.activeCount();
			// activeCount() is only an estimate. Threads started after it was taken may not fit in
			// the array; enumerate() returns how many slots it filled.
			Thread[] arr = new Thread[threadCount];
			// enumerate may fill fewer slots than were allocated
			int enumerated = Thread.enumerate(arr);
			System.err.println("Thread list:");
			for(i=0; i < enumerated; i++) {
				t = arr[i];
				System.err.println("Thread[" + i + "].id = " + t.getId() + ", name = " + t.getName());
			}

			waitMillis(SLEEP_TIME);
		}
	}
    
    //------------------------------------------------------------------------------
    // Protected methods
    //------------------------------------------------------------------------------    
    protected void waitMillis(long millis) {
		try {
			// An interrupt is swallowed and the loop carries on.
			Thread.sleep(millis);
		} catch (InterruptedException exc) {
            // Since we're just monitoring, there is no action to take.
		}
    }

    //------------------------------------------------------------------------------
    // Control method
    //------------------------------------------------------------------------------    
    public void startThread() {
        thisThread.start();
    }

    //------------------------------------------------------------------------------
    // Protected member variables
    //------------------------------------------------------------------------------    
    protected Thread thisThread = null;
} // class ThreadMonitor
