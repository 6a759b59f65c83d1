/*
 * Checks network state in two ways. ConnectivityManager queries tell whether Wi-Fi or mobile data
 * is connected or active, and a one-packet system ping tests whether a host can actually be
 * reached. The ping runs on the calling thread, so the caller blocks until the ping command
 * finishes.
 */
package com.evberel.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evberel.signature.AppContext;
import com.evberel.ui.DocumentImage;

public class Network {

	public static final String GOOGLE_COM = "www.google.com";
	public static final String ANYCAST_IP = "4.2.2.1";
	public static final String GOOGLE_DNS_IP = "8.8.8.8";

	public static boolean isNetworkAvailable() {
        final ConnectivityManager connectivity = (ConnectivityManager) AppContext.getAppContext().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // Returns true if any Wi-Fi or mobile network reports itself connected; other network
        // types are ignored.
        final NetworkInfo[] info = connectivity.getAllNetworkInfo();
        for (int i = 0; i < info.length; i++) {
           if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
            	if (info[i].isConnected()){
            		connected = true;
            	}
            }
           if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
           		if (info[i].isConnected()){
            		connected = true;
           		}
            }
        }
        if (!connected){
        	return false;
        } else {
        	return true;
        }
    }
	
	public static boolean currentlyUsesWifi(){
		final ConnectivityManager connectivity = (ConnectivityManager) DocumentImage.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network counts; with no active network getActiveNetworkInfo gives null
		// and the result is false.
		NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
			return true;
		} else {
			return false;
		}
	}
	
public static boolean currentlyUsesMobile(){
		
		final ConnectivityManager connectivity = (ConnectivityManager) DocumentImage.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasInternetConnectivity() {
		// Depends on DNS resolution of the host and on the device allowing the ping binary to run.
		return ping(GOOGLE_COM);
	}

	private static final class PingTask implements Runnable {
		private boolean reachable = false;
		private String host = GOOGLE_COM;

		@Override
		public final void run() {
			try {
				// Sends one packet with a one-second deadline; exit code 0 means a reply arrived.
				final String cmd = "/system/bin/ping -c 1 -w 1 " + this.host;
				Runtime runtime = null;
				Process process = null;
				try {
					runtime = Runtime.getRuntime();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (runtime != null) {
					process = runtime.exec(cmd);
				} else {
					process = new java.lang.ProcessBuilder().command(cmd)
							.redirectErrorStream(false).start();
				}
				try {
					final int exitValue = process.waitFor();
					// Any exception leaves reachable false, so a failure to run ping reads as
					// unreachable.
					this.reachable = exitValue == 0 ? true : false;
				} finally {
					// Destroys the process and closes its three streams so the child process and
					// its pipes are released.
					process.destroy();
					process.getOutputStream().close();
					process.getInputStream().close();
					process.getErrorStream().close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		public final boolean isReachable() {
			return this.reachable;
		}

		public final void setHost(String host) {
			this.host = host;
		}
	}

	private static final class PingThread extends Thread {

		private PingTask pingTask;

		public PingThread(PingTask pingTask) {
			this.pingTask = pingTask;
		}

		public final boolean ping2(String host) {

			if (this.pingTask == null) {
				this.pingTask = new PingTask();
			}

			this.pingTask.setHost(host);

			// Calls run() directly instead of start(), so the ping executes on the calling thread
			// and the result is ready when run returns.
			this.run();

			return this.pingTask.isReachable();
		}

		@Override
		public final void run() {
			// This Thread was created without a Runnable, so super.run() does nothing; the work is
			// the task's run below.
			super.run();
			if (this.pingTask != null) {
				this.pingTask.run();
			}
		}
	}

	public static boolean ping(String host) {
		// Each call uses a new task, so concurrent pings share no state.
		final PingTask pingTask = new PingTask();
		final PingThread pingThread = new PingThread(pingTask);
		return pingThread.ping2(host);
	}
}
