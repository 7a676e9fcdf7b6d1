/*
 * Wraps an Android Handler so that posted runnables and message callbacks are not held strongly by
 * the message queue. postDelayed links each runnable into a doubly linked list hanging off a
 * sentinel head, then posts the node's ReleaseRunnable, which holds only weak references. The list
 * keeps the runnable alive until the release runs, unlinks its node and calls it. Messages go to
 * WeakHandler, which reaches the callback through a weak reference while SafeHandler keeps the
 * strong one; one ReentrantLock guards every link change.
 */
package com.mimelor.xiaoyustory.core;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 对Handler的封装，通过弱引用避免内存泄漏
 */

public final class SafeHandler
{

    static final class TaskNode
    {
        @Nullable
        TaskNode next;
        @Nullable
        TaskNode previous;

        @NonNull
        final Runnable runnable;

        @NonNull
        Lock lock;

        @NonNull
        final ReleaseRunnable releaser;

        /**
         * The releaser is created once per node and points weakly at both the runnable and the
         * node, so posting it adds no strong reference to either.
         */
        public TaskNode(@NonNull Lock lock, @NonNull Runnable runnable)
        {
            this.runnable = runnable;
            this.lock = lock;

            this.releaser = new ReleaseRunnable(new WeakReference<>(runnable), new WeakReference<>(this));
        }

        /**
         * 移除引用关系，准备释放Runnable
         *
         * @return 释放用的对象
         */
        public final ReleaseRunnable remove()
        {
            // Unlinks under the shared lock: for A, B, C linked in order, removing B joins A
            // directly to C and leaves B with no neighbours.
            lock.lock();

            try
            {
                if (previous != null)
                {
                    previous.next = next;
                }

                if (next != null)
                {
                    next.previous = previous;
                }

                previous = null;
                next = null;
            }
            finally
            {
                lock.unlock();
            }

            return releaser;
        }

        /**
         * 将[node]作为下一个元素插入
         *
         * @param node 要插入的节点
         */
        public final void insert(@NonNull TaskNode node)
        {
            lock.lock();

            try
            {

                // Inserts directly after this node: with head then A, inserting B gives head, B,
                // A, so the newest task sits next to head.
                if (next != null)
                {
                    next.previous = node;
                }

                node.next = next;
                this.next = node;
                node.previous = this;

            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * 一个用于释放Runnable的工具
     */
    static final class ReleaseRunnable implements Runnable
    {
        private final WeakReference<Runnable> runnableRef;

        private final WeakReference<TaskNode> nodeRef;

        ReleaseRunnable(WeakReference<Runnable> runnableRef, WeakReference<TaskNode> nodeRef)
        {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public final void run()
        {

            Runnable runnable = runnableRef.get();
            TaskNode node = nodeRef.get();

            // The node is unlinked before the runnable runs; if the node or the runnable has been
            // collected, that step is skipped.
            if (node != null)
            {
                node.remove();
            }

            if (runnable != null)
            {
                runnable.run();
            }
        }
    }

    /**
     * 一个需要外部引用的handler防止内存泄漏
     */
    public final static class WeakHandler extends Handler
    {
        private final WeakReference<Callback> callbackRef;


        WeakHandler()
        {
            this.callbackRef = null;
        }

        WeakHandler(WeakReference<Callback> callbackRef)
        {
            this.callbackRef = callbackRef;
        }


        @Override
        public final void handleMessage(@NonNull Message msg)
        {
            // Without a callback, or once the callback has been collected, messages are dropped.
            if (callbackRef == null)
            {
                return;
            }

            Callback callback = callbackRef.get();
            if (callback == null)
            {
                return;
           }

            callback.handleMessage(msg);
        }
    }




    /**
     * One lock shared by the head and every node this instance creates.
     */
    private Lock lock = new ReentrantLock();
    /**
     * 双向任务链表
     */
    @VisibleForTesting
    final TaskNode head = new TaskNode(lock, null);


    /**
     * Holds the callback strongly so it lives as long as this SafeHandler, since WeakHandler keeps
     * only a weak reference.
     */
    private final Handler.Callback callback;

    public final WeakHandler handler;

    public SafeHandler()
    {
        this.callback = null;
        this.handler = new WeakHandler();
    }

    public SafeHandler(@Nullable Handler.Callback callback)
    {
        this.callback = callback;
        this.handler = new WeakHandler(new WeakReference<Handler.Callback>(callback));
    }

    public final boolean postDelayed(Runnable runnable, long delayMillis)
    {
        WeakHandler realHandler = this.handler;

        TaskNode node = new TaskNode(lock, runnable);
        head.insert(node);

        return realHandler.postDelayed(node.releaser, delayMillis);
    }

    public final boolean sendMessage(Message msg)
    {
        return this.handler.sendMessage(msg);
    }

    public final boolean sendEmptyMessage(int msgId)
    {
        return this.handler.sendEmptyMessage(msgId);
    }

    public final boolean sendEmptyMessageDelayed(int msgId, long delayMillis)
    {
        return this.handler.sendEmptyMessageDelayed(msgId, delayMillis);
    }

    public final boolean sendMessageWithDelay(Message msg)
    {
        // Fixed delay of 200 ms.
        return this.handler.sendMessageDelayed(msg, 200);
    }

    public final void removeMessages(int msgId)
    {
        this.handler.removeMessages(msgId);
    }

    public final void removeAllCallbacks()
    {
        // A null token removes every pending runnable and message, including queued releasers.
        this.handler.removeCallbacksAndMessages(null);
    }
}
