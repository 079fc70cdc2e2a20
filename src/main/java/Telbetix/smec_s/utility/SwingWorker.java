package Telbetix.smec_s.utility;

/** Runs construct() on its own thread; get() waits for and gives its value. */
public abstract class SwingWorker {

	private Object iValue;
	private Thread iThread;

	public abstract Object construct();

	public void start() {
		iThread = new Thread(() -> iValue = construct());
		iThread.start();
	}

	public Object get() throws InterruptedException {
		// Must follow start. join waits for construct to return and makes its value visible here.
		iThread.join();
		return iValue;
	}
}
