/*
 * Wraps one lazily created fixed pool of 80 threads behind a static accessor. Tasks are queued
 * with putThread, and stop shuts the pool down and then blocks until every queued and running task
 * has finished.
 */
package com.miveren.faxlinebot.member.client.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadPool {
	private final static Logger log = Logger.getLogger( ThreadPool.class );
	private ExecutorService pool = null;
	private static ThreadPool instance = null;

	private ThreadPool () {
		pool = Executors.newFixedThreadPool(80);
	}

	public static ThreadPool getInstance(){
		if(instance == null) 
			instance = new ThreadPool();
		return instance;
	}

	public void putThread ( Runnable runnable ){
		pool.execute(runnable);
	}

	public void stop () throws InterruptedException{
		pool.shutdown();
		// Waits in one-second steps and logs an error for each step in which tasks are still
		// running; it exits when the pool terminates or throws if this thread is interrupted.
		while(!pool.awaitTermination(1, TimeUnit.SECONDS)){
			log.error("线程池没有关闭");
		}
	}
}
