/*
 * Body of the threads answer; addThread appends to a list that starts empty.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the threads response.
 */
public class Threads {
    private List<Thread> threads = new ArrayList<>();

    public void addThread(Thread thread) {
        threads.add(thread);
    }
}
