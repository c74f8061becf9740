/*
 * Keeps a static registry, separate for the server and client sides, that maps a transport name to
 * a socket name and that socket name to the fully qualified name of a socket class. The static
 * initializer fills in IrDA and TCP/IP entries before any call can run. getServer and getClient
 * look up the transport, load and instantiate the class reflectively, hand the optional parameter
 * to the new socket and wrap it in a fresh connection object. Every public method is synchronized
 * on the class, so a registration and a lookup cannot interleave.
 */
package personal.sakaki.io;

import java.util.Hashtable;

/**
 * このクラスは、OBEXオブジェクト送受信技術を使用した通信に必要なコネクションを生成・管理する。
 * トランスポートごとのソケット実装クラスを登録・登録解除することで、
 * IrDAやTCP/IPなどの経路を差し替えられる。
 */
public class ObexManager {
    /**
     * Transport name to server socket name. Registering the same transport again replaces its
     * entry, so each transport holds at most one server name at a time.
     */
    private static Hashtable serverNames = new Hashtable();
    private static Hashtable clientNames = new Hashtable();

    /**
     * Server socket name to the class name that getServer loads with Class.forName.
     */
    private static Hashtable serverClasses = new Hashtable();
    private static Hashtable clientClasses = new Hashtable();

    static {
        // These run in the static initializer, so the two built-in transports resolve without any
        // caller registering them. A later register call with the same transport name overrides
        // them.
        registerServerSocket("IrDA", "internal.irda", "personal.sakaki.io.ObexInfraredServerSocket");
        registerClientSocket("IrDA", "internal.irda", "personal.sakaki.io.ObexInfraredClientSocket");
        registerServerSocket("TCP/IP", "internal.tcp/ip", "personal.sakaki.io.ObexTcpIpServerSocket");
        registerClientSocket("TCP/IP", "internal.tcp/ip", "personal.sakaki.io.ObexTcpIpClientSocket");
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private ObexManager() {
    }

    /**
     * The explicit check throws before either map changes. Without it, a null connectClassName
     * would update serverNames and then fail inside Hashtable.put for serverClasses, leaving the
     * two maps out of step.
     */
    public static synchronized void registerServerSocket(String transportName, String serverName, String connectClassName) {
        // 引数のnullチェック
        if (transportName == null
                || serverName == null
                || connectClassName == null) {
            throw new NullPointerException();
        }

        serverNames.put(transportName, serverName);
        serverClasses.put(serverName, connectClassName);
    }

    public static synchronized void registerClientSocket(String transportName, String clientName, String connectClassName) {
        // 引数のnullチェック
        if (transportName == null
                || clientName == null
                || connectClassName == null) {
            throw new NullPointerException();
        }

        clientNames.put(transportName, clientName);
        clientClasses.put(clientName, connectClassName);
    }

    /**
     * Removes the pair only when the transport currently maps to exactly this server name. A
     * mismatched or unknown pair is ignored without error.
     */
    public static synchronized void deregisterServerSocket(String transportName, String serverName) {
        // transportNameに対するserverNameが登録されているかチェック
        String st;
        if ((st = (String) serverNames.get(transportName)) != null) {
            if (st.equals(serverName)) {
                // 登録されているので削除
                serverNames.remove(transportName);
                serverClasses.remove(serverName);
            }
        }
    }

    public static synchronized void deregisterClientSocket(String transportName, String clientName) {
        // transportNameに対するclientNameが登録されているかチェック
        String st;
        if ((st = (String) clientNames.get(transportName)) != null) {
            if (st.equals(clientName)) {
                // 登録されているので削除
                clientNames.remove(transportName);
                clientClasses.remove(clientName);
            }
        }
    }

    public static synchronized ObexServerConnection getServer(String transportName) throws ObexException {
        return getServer(transportName, null);
    }

    /**
     * An unregistered transport raises the unchecked IllegalArgumentException. Every reflective
     * failure after that becomes an ObexException with INTERNAL_ERROR and a message naming the
     * cause.
     */
    public static synchronized ObexServerConnection getServer(String transportName, Object parameter) throws ObexException {
        // listenerNameの登録チェック
        String listenerName;
        if ((listenerName = (String) serverNames.get(transportName)) == null) {
            throw new IllegalArgumentException("登録されていないソケット名です。");
        }
        // コネクションオブジェクトを生成
        try {
            Class cls = Class.forName((String) serverClasses.get(listenerName));
            // newInstance uses the class's no-argument constructor. A class that does not
            // implement ObexServerSocket fails this cast and lands in the ClassCastException
            // branch.
            ObexServerSocket osc = (ObexServerSocket) cls.newInstance();
            osc.setParameter(parameter);
            return new ObexServerConnection(osc);
        } catch (ClassCastException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットの実装が不正です。");
        } catch (ClassNotFoundException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "登録されたソケットクラスが見つかりません。");
        } catch (IllegalAccessException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットの定義が不正です。");
        } catch (ExceptionInInitializerError e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットの初期化中に例外がthrowされました。");
        } catch (LinkageError e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットのリンクに失敗しました。");
        } catch (InstantiationException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットのインスタンスを作成できませんでした。");
        }
    }

    public static synchronized ObexClientConnection getClient(String transportName) throws ObexException {
        return getClient(transportName, null);
    }

    /**
     * Mirrors the server overload but reads the client maps and builds an ObexClientConnection.
     */
    public static synchronized ObexClientConnection getClient(String transportName, Object parameter) throws ObexException {
        // listenerNameの登録チェック
        String listenerName;
        if ((listenerName = (String) clientNames.get(transportName)) == null) {
            throw new IllegalArgumentException("登録されていないソケット名です。");
        }
        // コネクションオブジェクトを生成
        try {
            Class cls = Class.forName((String) clientClasses.get(listenerName));
            ObexClientSocket osc = (ObexClientSocket) cls.newInstance();
            osc.setParameter(parameter);
            return new ObexClientConnection(osc);
        } catch (ClassCastException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットの実装が不正です。");
        } catch (ClassNotFoundException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "登録されたソケットクラスが見つかりません。");
        } catch (IllegalAccessException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットの定義が不正です。");
        } catch (ExceptionInInitializerError e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットの初期化中に例外がthrowされました。");
        } catch (LinkageError e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットのリンクに失敗しました。");
        } catch (InstantiationException e) {
            throw new ObexException(ObexException.INTERNAL_ERROR, "ソケットのインスタンスを作成できませんでした。");
        }
    }
}
