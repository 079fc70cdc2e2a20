package Telbetix.smeui.uicommon.uixmlservice;

import java.util.concurrent.locks.ReentrantLock;

/** The lock of one session's queue: one request at a time goes through it. */
public class UIXmlServiceLock extends ReentrantLock {
}
