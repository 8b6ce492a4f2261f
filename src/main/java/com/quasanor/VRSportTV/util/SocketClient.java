/*
 * Keeps one TCP connection to a fixed server. connect() starts a ReceiveThread, which opens the
 * socket, sends "state=" plus the value given to setState(), starts a heartbeat and passes each
 * line it reads to a StateListener. getInstance() hands out the single shared client. connect(),
 * disconnect() and the thread's cleanup all lock the client instance, so receiver and the socket
 * change under one lock. The state is read only once, when the thread first writes it, so a later
 * setState() is not sent on a connection that is already open.
 */
package com.quasanor.VRSportTV.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Socket客户端连接类
 */

public class SocketClient {
    /**
     * Shared with the heartbeat thread and disconnect(). It is volatile so that their checks made
     * outside the lock see the socket most recently set by a receive thread.
     */
    private volatile Socket socket;
    /**
     * Non-null while a receive thread is registered; connect() then only swaps that thread's
     * listener instead of starting another.
     */
    private ReceiveThread receiver;
    private static SocketClient instance;
    /**
     * A null state is sent as "state=null", because string concatenation writes null as that text.
     */
    private String state;

    public interface StateListener {
        /**
         * 结果返回
         * @param success 返回数据是否不为"false"
         * @param result 返回数据
         */
        void onResult(boolean success, String result);
    }

    /**
     * 获取SocketClient实例
     * @return SocketClient实例
     */
    public static SocketClient getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both passed the outer one from each creating an
        // instance.
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the socket, sends the current state once, starts a heartbeat, then passes each
     * received line to the listener until the stream ends. A failure other than disconnect()
     * closing the socket reaches the listener as the line "false". On exit it closes its own
     * socket and, unless a newer thread has taken its place, clears receiver, so the next
     * connect() starts a new thread.
     */
    private class ReceiveThread extends Thread {
        /**
         * connect() can replace this while the thread runs, and each line read is passed to
         * whichever listener is set at that moment.
         */
        private StateListener listener;

        private void setListener(StateListener listener) {
            this.listener = listener;
        }
        @Override
        public void run() {
            // This thread's own socket: the shared one may already be a newer thread's.
            Socket own = null;
            try {
                //Socket实例化对象，设置连接地址和端口号
                socket = own = new Socket("socket.server.example", 8446);
                PrintWriter writer = new PrintWriter(own.getOutputStream());
                //写入数据
                writer.println("state="+state);
                writer.flush();
                Log.i("SocketUtil", "The state "+ state + " has send");

                // 每分钟发送一次心跳
                new Thread() {
                    @Override
                    public void run() {
                        while (!(socket == null) && !socket.isClosed()) {
                            try {
                                sleep(60 * 1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Re-checks under the client lock, so disconnect() cannot close the
                            // socket between the check and the write.
                            synchronized (SocketClient.this) {
                                if (!(socket == null) && !socket.isClosed()) {
                                    writer.print("q");
                                    writer.flush();
                                }
                            }
                        }
                    }
                }.start();

                //将Socket中获得的数据转化成BufferedReader流
                BufferedReader br = new BufferedReader(new InputStreamReader(own.getInputStream(), "UTF-8"));
                //声明String对象用于获取数据
                String st;
                //循环按行读取
                while ((st = br.readLine()) != null) {
                    Log.i("SocketUtil", "The result is " + st);
                    // Only the exact line "false" maps to success=false; any other line, including
                    // an empty one, is passed with success=true.
                    if (st.equals("false")) {
                        listener.onResult(false, st);
                    } else {
                        listener.onResult(true, st);
                    }
                }
                //关闭读取流
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A socket closed by disconnect() makes readLine() throw, and the isClosed() check
                // keeps that expected end silent. A failed connect (own still null) or any other
                // I/O error reports false.
                if (own == null || !own.isClosed()) {
                    listener.onResult(false, "false");
                }
            }  finally {
                Log.i("SocketUtil", "Everything has done");
                synchronized (SocketClient.this) {
                    if (own != null && !own.isClosed()) {
                        try {
                            own.close();
                            Log.d("SocketUtil", "The socket has close");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A connect() after disconnect() may already have registered a newer thread.
                    // Clearing receiver only when it still points at this thread keeps that newer
                    // thread registered.
                    if (receiver == this) {
                        receiver = null;
                    }
                }
            }
        }
    }

    /**
     * 连接Socket
     * @param listener 回调
     */
    public void connect(StateListener listener) {
        // Under the client lock, a repeated connect() while receiver is set never starts a second
        // thread; the new listener takes over on the running one.
        synchronized (this) {
            if (receiver == null) {
                receiver = new ReceiveThread();
                receiver.setListener(listener);
                receiver.start();
            } else {
                receiver.setListener(listener);
            }
        }
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * 断开Socket
     */
    public void disconnect() {
        // Closing runs on a new thread, so the caller never waits for the lock or for close(). The
        // call returns before the socket is actually closed.
        new Thread() {
            @Override
            public void run() {
                synchronized (SocketClient.this) {
                    if (!(socket == null) && !socket.isClosed()) {
                        try {
                            Log.d("SocketUtil", "The closeSocket() has call and the socket will be close");
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared even when no socket was open, so the next connect() starts a fresh
                    // thread instead of only swapping the listener on one that is ending.
                    receiver = null;
                }
            }
        }.start();
    }
}
