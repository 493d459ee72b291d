/*
 * Keeps one background TCP status connection per session key and feeds each message it receives to
 * UtilsMsg.status. putRequest starts a TcpThread when UtilsField.ssk() differs from the stored key
 * or no thread exists. The thread connects, sends the request with an eight-digit length prefix,
 * then keeps reading length-prefixed replies. Callers, a shared Timer and the thread coordinate
 * through static fields: _trecv (time of the last full reply), _tloop (time of the last loop pass)
 * and _reconn (a request to drop the socket). The timer, created once by checkThread, fails a
 * delegate registered by waitStart after 30 seconds and asks CmdHelper to refresh state when no
 * thread exists and nothing was received for 13 seconds.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnTcpStatus {

    /**
     * Session key the current thread was started with; putRequest compares it with
     * UtilsField.ssk() to decide whether a new thread is needed, and a running thread exits once
     * its own key no longer equals it.
     */
    private static String _ssk = "";

    private static CmdRequest _req;
    private static TcpThread _conn;
    /**
     * Guards timer creation, replacement of _conn and _req, and the pending delegate fields; the
     * thread writes _trecv, _tloop and _reconn without taking it.
     */
    private static Lock _lock = new ReentrantLock();


    private static Timer _timer;
    private static IAction.Delegate _call;
    /**
     * Deadline in epoch milliseconds for the pending delegate _call; _flag holds the caller's
     * value for getWaitFlag.
     */
    private static long _wait ;
    private static int  _flag ;

    /**
     * Creates the timer only on the first call; later calls just take and release the lock. The
     * task first runs after 3 s and then every 3 s.
     */
    public static void checkThread(){
        _lock.lock();
        if( _timer == null ){
            _timer = new Timer();
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _lock.lock();
                    // Example: waitStart at time t sets _wait to t + 30000, so the delegate
                    // receives exceptinExecute(-1, null) on the first tick after that, 30 to 33 s
                    // later, unless clearWait or another waitStart removed it first.
                    if( _wait < System.currentTimeMillis() && _call != null ){

                        _call.exceptinExecute( -1, null);
                        _call = null;
                    }
                    _lock.unlock();

                    // This check runs outside the lock. Because _trecv starts at 0, the first tick
                    // already asks for a refresh if no thread has been created.
                    if( System.currentTimeMillis() - _trecv > 13000 &&
                            _conn == null){
                        CmdHelper.runUpdateState();
                    }
                }
            }, 3000, 3000);
        }
        _lock.unlock();
    }

    /**
     * Always returns 0; failures are reported through UtilsMsg by the thread, not to the caller.
     */
    public static int putRequest(CmdRequest req)
    {
        _lock.lock();


        // Stale link: with no full reply for over 15 s, the old thread's key is cleared so its
        // loop ends, its socket is closed, and _trecv is set to now so calls within the next 15 s
        // do not repeat this. _conn is now null, so the block below starts a new thread for req.
        if( System.currentTimeMillis() - _trecv > 15000 ){
            _reconn = true;
            if( _conn != null ){
                _conn.reset();
                _conn.close();
                _conn = null;
            }
            _trecv = System.currentTimeMillis();
        }


        // When the key is unchanged and a thread exists, req is not used and the running thread
        // keeps the request it was created with. A thread left over from an older key stops on its
        // own because _ssk is replaced here.
        if( !UtilsField.ssk().equals(_ssk) || _conn == null ){
            _ssk = UtilsField.ssk();
            _conn = new TcpThread( _ssk, req );
            _req = req;
            // This timeout is applied only when the last fallback address, _ip, is used.
            _req._timeout = 15000;
            _conn.start();
        }
        _lock.unlock();

        checkThread();
        return 0;
    }


    private static boolean _reconn = false;
    /**
     * Always returns 0. The thread reads the flag on its next loop pass and closes its socket only
     * if more than 5 s have passed since the last full reply.
     */
    public static int reconnRequest()
    {
        _reconn = true;
        return 0;
    }

    /**
     * _trecv is set by readMsg after each complete body; _tloop is set at the start of each thread
     * loop pass.
     */
    private static long _trecv =  0;
    private static long _tloop =  0;
    /**
     * Acts only while logged in (login() > 0). It asks for a refresh when no request has ever been
     * stored, or when the thread has not passed its loop for 20 s, for example because it exited.
     */
    public static void checkConn()
    {
        if( UtilsField.login() > 0 ) {

            checkThread();
            if( _req == null ){
                CmdHelper.runUpdateState();
            }
            else{
                if( System.currentTimeMillis() - _tloop > 20000 ){
                    CmdHelper.runUpdateState();
                }
            }
        }
    }

    /**
     * Any delegate already waiting is failed with -1 before the new one is stored, so at most one
     * delegate waits at a time.
     */
    public static void waitStart( IAction.Delegate call, int flag )
    {
        _lock.lock();
        if( _call != null ){
            _call.exceptinExecute( -1, null);
            _call = null;
        }

        _wait = System.currentTimeMillis() + 30000;
        _call = call;
        _flag = flag;
        _lock.unlock();

        checkThread();
    }


    /**
     * Reads without the lock, so it may see a delegate that the timer is about to clear.
     */
    public static IAction.Delegate getWait(){
        return _call;
    }

    public static void clearWait(){
        _lock.lock();
        _call = null;
        _lock.unlock();
    }

    public static int getWaitFlag(){
        return _flag;
    }


    public static void Execute(){
    }


    /**
     * One connection loop bound to the session key and request it was created with; the socket and
     * streams belong to this thread.
     */
    public static class TcpThread extends Thread {
        private String _tssk;
        private CmdRequest _req;
        private Socket client;
        private PrintWriter sockOutStream;
        private InputStream sockInStream;
        private String _recv;

        public  TcpThread( String ssk, CmdRequest r ){
            _tssk = ssk;
            _req  = r;
        }

        /**
         * Empties this thread's key so the run loop's condition fails once _ssk differs from it;
         * the socket stays open until close is called.
         */
        public void reset(){
            _tssk = "";
        }

        /**
         * Stores the code in the request and, when the request has a handler, posts a Message with
         * the request as obj and the status as arg1.
         */
        public void response(int status, String code){
            _req._code = code;
            if( _req._h != null ){
                Message msg = new Message();
                msg.obj  = _req;
                msg.arg1 = status;
                _req._h.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            long tlength = System.currentTimeMillis();
            int error_code;
            // Exceptions are logged and the loop continues; each pass sleeps 1 s, so a failing
            // connect is retried about once a second plus the connect timeouts.
            while( _tssk.equals(_ssk) ) {
                try {
                    if( _reconn ) {
                        Log.i("lzhstatus","reconnected");
                        _reconn = false;
                        if( System.currentTimeMillis() - _trecv > 5000 )
                            close();
                    }

                    Log.i("lzhstatus","tcp st");


                    _tloop = System.currentTimeMillis();
                    // Without a socket, send connects and does the first exchange. With a socket,
                    // readMsg blocks until the next reply or the read timeout; a timeout returns
                    // -1 and closes the socket, so a server silent for 15 s causes a reconnect on
                    // the next pass.
                    if( client == null )
                        send();
                    else{
                        error_code = readMsg();
                        if( error_code != 0 )
                        {
                            close();
                        }
                    }

                    sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Maps the result of execute to an error code for UtilsMsg.process. Example: a stream that
         * ends before a header makes readMsg return -2, which is reported as EC0120, the same code
         * as a failed connect; 0 reports nothing.
         */
        public void send(){
            int iret = execute();
            switch (iret){
                case 0: break;
                case 1:
                    UtilsMsg.process( _req, 1, "EC0121");
                    break;
                case -1:
                    UtilsMsg.process( _req, 1, "EC0122");
                    break;
                case -2:
                    UtilsMsg.process( _req, 1, "EC0120");
                    break;
                case -3:
                    UtilsMsg.process( _req, 1, "EC0120");
                    break;
                default: break;
            }
        }

        /**
         * Returns -2 when no address connected, -3 when the socket is not connected after sending,
         * and otherwise the result of readMsg (0, -1 or -2).
         */
        public int execute(){
            if (connect() == false) {
                return -2;
            }

            sendMsg();

            if( client.isConnected() == false ){
                return -3;
            }

            int iret = readMsg();

            return iret;
        }

        // Tries _domain, then _domain2 (or _ip), then _domain3, then _ip
        public boolean connect() {
            boolean isConnectedDomain = false;
            boolean isConnectedDomain2 = false;
            boolean isConnectedDomain3 = false;
            boolean isConnectedIp = false;

            try {
                // Each attempt builds a new Socket in client. The first three attempts use a 10 s
                // connect timeout and a 15 s read timeout.
                InetAddress serverAddr = InetAddress.getByName(_req._domain);
                InetSocketAddress address = new InetSocketAddress(serverAddr, _req._port);
                client = new Socket();
                client.connect(address, 10000);
                sockOutStream = new PrintWriter(client.getOutputStream(), true);
                sockInStream = client.getInputStream();
                client.setSoTimeout(15000);
                isConnectedDomain = true;
                Log.i("lzhTcp", "ConnTcpStatus connect success");
            } catch (Exception e) {
                if (_req._domain2.isEmpty()) {
                    if (_req._ip.isEmpty()) {
                        client = null;
                        return false;
                    }
                    // Writes _ip into the request's _domain2 field, so later connects by this
                    // request try _ip as the second address.
                    _req._domain2 = _req._ip;
                }
                try {
                    InetAddress serverAddr = InetAddress.getByName(_req._domain2);
                    InetSocketAddress address = new InetSocketAddress(serverAddr, _req._port);
                    client = new Socket();
                    client.connect(address, 10000);
                    sockOutStream = new PrintWriter(client.getOutputStream(), true);
                    sockInStream = client.getInputStream();
                    client.setSoTimeout(15000);
                    isConnectedDomain2 = true;
                    Log.i("lzhTcp", "ConnTcpStatus connect success");
                } catch (Exception e2) {
                    if (_req._domain3.isEmpty()) {
                        client = null;
                        return false;
                    }
                    try {
                        InetAddress serverAddr = InetAddress.getByName(_req._domain3);
                        InetSocketAddress address = new InetSocketAddress(serverAddr, _req._port);
                        client = new Socket();
                        client.connect(address, 10000);
                        sockOutStream = new PrintWriter(client.getOutputStream(), true);
                        sockInStream = client.getInputStream();
                        client.setSoTimeout(15000);
                        isConnectedDomain3 = true;
                        Log.i("lzhTcp", "ConnTcpStatus connect success");
                    } catch (Exception e3) {
                        if (_req._ip.isEmpty()) {
                            return false;
                        }
                        try {
                            InetAddress serverAddr = InetAddress.getByName(_req._ip);
                            InetSocketAddress address = new InetSocketAddress(serverAddr, _req._port);
                            client = new Socket();
                            // The last fallback uses a shorter 1.5 s connect timeout and the
                            // request's own _timeout as the read timeout.
                            client.connect(address, 1500);
                            sockOutStream = new PrintWriter(client.getOutputStream(), true);
                            sockInStream = client.getInputStream();
                            client.setSoTimeout(_req._timeout);
                            isConnectedIp = true;
                            Log.i("lzhTcp", "ConnTcpStatus connect success");
                        } catch (Exception e4) {
                            client = null;
                            Log.i("lzhTcp", "ConnTcpStatus connect faild");
                        }
                    }
                }
            }
            return isConnectedDomain || isConnectedDomain2|| isConnectedDomain3 || isConnectedIp;
        }

        public boolean sendMsg() {
            // Frame: the length is printed as eight zero-padded decimal digits, so a 42-character
            // request goes out as "00000042" followed by the text. The explicit flush is needed
            // because PrintWriter auto-flush acts only on println, printf and format.
            sockOutStream.print(String.format("%08d", _req._req.length()));
            sockOutStream.print(_req._req);
            sockOutStream.flush();
            return true;
        }


        /**
         * Returns 0 after a full message, and also when the first read returns 0 bytes; -1 when
         * there is no stream or on any exception, including the read timeout; -2 when the stream
         * ends before a full header.
         */
        public int  readMsg() {
            int hasRead = 0; //读取长度
            int headerTcp = 0; //数据头
            byte[] buff = new byte[4096];
            int count = 0;

            if( sockInStream == null )
                return -1;
            _recv = "";
            try {
                // A single read may return fewer than 8 bytes, so reading continues until the
                // header is complete or the stream ends.
                hasRead = sockInStream.read(buff, 0, 8);
                while (hasRead > 0 && hasRead < 8) {
                    int n = sockInStream.read(buff, hasRead, 8 - hasRead);
                    if (n < 0) {
                        hasRead = n;
                        break;
                    }
                    hasRead += n;
                }
                if (hasRead == 8) {
                    // The header is parsed as decimal; any non-digit text throws
                    // NumberFormatException, which the last catch turns into -1.
                    headerTcp = Integer.parseInt((new String(buff, 0, 8)));
                    count = headerTcp;
                    Log.i("lzhTcp", "readMsg body " + headerTcp);
                    // Reads the body in chunks of at most 512 bytes. Example: header 00001200 with
                    // full reads gives chunks of 512, 512 and 176. Each chunk is decoded with the
                    // platform default charset on its own.
                    while (count > 0) {
                        if (count > 512)
                            hasRead = sockInStream.read(buff, 0, 512);
                        else
                            hasRead = sockInStream.read(buff, 0, count);

                        _recv += (new String(buff, 0, hasRead));
                        count -= hasRead;
                    }
                    // count is 0 whenever the loop completes, so this always logs 0.
                    Log.i("lzhstatus tcp", "status body :" + count);
                    // Updated only after a complete body; putRequest's 15 s check and the timer's
                    // 13 s check depend on it.
                    _trecv = System.currentTimeMillis();
                    UtilsMsg.status( _req, 0, _recv);
                }
                else {
                    if ( hasRead < 0) {
                        Log.i("lzhTcp", "readMsg close ");
                        return -2;
                    }

                }
            } catch (SocketTimeoutException extimeout) {
                Log.i("lzhTcp", "readMsg timeout ");
                return -1;
            } catch (SocketException exclose) {
                Log.i("lzhTcp", "readMsg SocketException ");
                return -1;
            } catch (Exception ex) {
                Log.i("lzhTcp", "readMsg timeout " + ex.toString());
                return -1;
            }
            return 0;
        }

        /**
         * Close errors are ignored. Clearing the streams makes readMsg return -1 until send
         * reconnects, and run calls send on its next pass because client is null.
         */
        public void close(){
            try {
                if( client != null ){
                    client.close();
                    client = null;
                    sockInStream = null;
                    sockOutStream = null;
                }
            }
            catch (Exception e){

            }
        }
    }

}
