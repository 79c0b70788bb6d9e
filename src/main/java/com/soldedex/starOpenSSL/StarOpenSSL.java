package com.soldedex.starOpenSSL;

public class StarOpenSSL {
	private static String TAG = "JAVA_StarOpenSSL";
	private native static boolean RegistSecretKey(String keyPath);
	private native static int Init(String ipAddr,int port,String keyPath);
	private native static boolean UnInit(int openssl_handle);
	private native static OpenSSLDate SocketRead(int openssl_handle,int max_len,int time_out);
	private native static int SocketWrite(int openssl_handle,OpenSSLDate openSSLDate,int time_out);
	private native static boolean enabledebug(int flag);
	
	static {
		// Runs once at class load, so every native method below is linked before first use.
		System.loadLibrary("openssl_static");
	}
	
	/**
	 * 打开或关闭DebugLog
	 * @param flag
	 * 调试开关，由native部分解释
	 */
	public static void debugEnable(int flag){
		// The native result is discarded, so callers cannot tell whether the flag took effect.
		enabledebug(flag);
	}
	/**
	 * 注册一个默认的全局的私钥
	 * 
	 * @param keyPath
	 * 私钥的目录地址，要包含私钥文件的名字
	 * @return
	 * 如果返回true表示设置成功 返回false表示设置失败
	 */
	public static boolean ClientRegistSecretKey(String keyPath) throws IllegalStateException{
		// Only an empty path is rejected here; a null one fails with NullPointerException instead.
		if(keyPath.isEmpty()){
			throw new IllegalStateException("ClientInit Failed parm is invalid");
		}
		return RegistSecretKey(keyPath);
	}
	/**
	 * 初始化客户端的SSL
	 * 
	 * @param ipAddr
	 * 服务器的IP或域名
	 * 
	 * @param port
	 * 服务器的端口
	 * 
	 * @param keyPath
	 * 客户端的私钥路径
	 * 
	 * @return 
	 *  客户端句柄，创建失败时抛出 IllegalStateException
	 */
	public static int ClientInit(String ipAddr,int port,String keyPath)throws IllegalStateException
	{
		// Port 0 passes this check; only negative ports and empty strings are rejected.
		if(ipAddr.isEmpty() || port < 0 || keyPath.isEmpty()){
			throw new IllegalStateException("ClientInit Failed parm is invalid");
		}
		int Ret = Init(ipAddr, port, keyPath);
		// Only -1 means failure; any other value, negative included, is returned as a handle.
		if(Ret == -1){

			throw new IllegalStateException("ClientInit Failed -1");
		}
		return Ret;
	}

	/**
	 *释放掉
	 * 
	 * @param openssl_handle
	 * 客户端句柄
	 * 
	 * @return 
	 *  true 表示释放成功
	 *  false 表示释放失败
	 */
	public static boolean ClientUnInit(int openssl_handle)throws IllegalStateException{
		// Negative handles are rejected before reaching native code; the native result is returned
		// unchanged.
		if(openssl_handle < 0){
			throw new IllegalStateException("ClientUnInit opensll_handle  -1");
		}
		return UnInit(openssl_handle);
	}
	/**
	 *读取客户端Socket
	 * 
	 * @param openssl_handle
	 * 客户端句柄
	 * 
	 * @param max_len
	 * 准备读取的长度读取到的长度不会大于此长度
	 * 
	 * @param time_out
	 * 读取的超时时间
	 * 
	 * @return 
	 *  OpenSSLDate 对象
	 *  里面包括读取到的数据和长度
	 */
	public static OpenSSLDate ReadClientSocket(int openssl_handle,int max_len,int time_out) throws IllegalStateException{
		if(openssl_handle < 0){
			throw new IllegalStateException("ReadClientSocket opensll_handle  -1");
		}
		// max_len and time_out go to native code unchecked.
		return SocketRead(openssl_handle, max_len, time_out);
		
	}
	/**
	 * 阻塞读取客户端Socket
	 * 
	 * @param openssl_handle
	 * 客户端句柄
	 * 
	 * @param max_len
	 * 准备读取的长度读取到的长度不会大于此长度
	 * 
	 * @return 
	 *  OpenSSLDate 对象
	 *  里面包括读取到的数据和长度
	 */
	public static OpenSSLDate ReadClientSocket(int openssl_handle,int max_len) throws IllegalStateException {
		
		// A timeout of 0 is what makes this overload the blocking read.
		return ReadClientSocket(openssl_handle, max_len, 0);
	}
	/**
	 * 写入客户端Socket
	 * 
	 * @param openssl_handle
	 * 客户端句柄
	 * 
	 * @param openSSLDate
	 * 包括写入的数据和长度
	 * 
	 * @param time_out
	 * 写入的超时时间
	 * @return 
	 *  实际写入的长度
	 *  
	 */
	public static int WriteClientSocket(int openssl_handle,OpenSSLDate openSSLDate,int time_out) throws IllegalStateException
	{
		if(openssl_handle < 0){
			throw new IllegalStateException("WriteClientSocket opensll_handle  -1");
		}
		int Ret = SocketWrite(openssl_handle, openSSLDate, time_out);
		// Every negative native result becomes an exception, while 0 is returned as a length
		// written.
		if(Ret < 0)
		{
			throw new IllegalStateException("WriteClientSocket len  -1");
		}
		
		return Ret;
		
	}
	/**
	 * 阻塞写入客户端Socket
	 * 
	 * @param openssl_handle
	 * 客户端句柄
	 * 
	 * @param openSSLDate
	 * 包括写入的数据和长度
	 * 
	 * @return 
	 *  实际写入的长度
	 *  
	 */
	public static int WriteClientSocket(int openssl_handle,OpenSSLDate openSSLDate) throws IllegalStateException{
		return WriteClientSocket(openssl_handle, openSSLDate,0);
	}
	
}
