package cn.zalreria.iprotect.plugin;

import cn.zalreria.iprotect.utils.ProtectConfig;

/**
 * @className CKbdJniLib
 * @功能描述:该JAVA类用于调用CKBD的JNI接口, 使之具备密码键盘的基本功能
 */
public class CKbdJniLib {
	
	static {
		// Runs once, when the class is first loaded and before any native method can be called. If
		// no library with the name in ProtectConfig.appTag can be found, System.loadLibrary throws
		// UnsatisfiedLinkError and the class cannot be used. JNI binds the native methods below by
		// name, so renaming this class, its package or any native method breaks that binding at
		// call time.
		System.loadLibrary(ProtectConfig.appTag);
	}
	
	/**
	 * 创建并初始化密码键盘的HANDLE句柄
	 * @param key
	 * @return
	 */
    private native int createNativeSession(String key);
    
    /**
     * 销毁密码键盘的HANDLE句柄
     * @param handle
     */
    private native void destroyNativeSession(int handle);
    
    /**
     * 设置密码键盘可输入内容的类型
     * @param handle
     * @param accepts
     */
    private native void setNativeAccepts(int handle, String accepts);
    
    /**
     * 获取密码键盘的内容
     * @param handle
     * @param key
     * @return
     */
    private native String getNativeContent(int handle, String key);
    
    /**
     * 设置密码键盘的SURFACE句柄, 必须为MATEVIEW
     * @param handle
     */
    private native void setNativeSurfaceCreated(int handle);
    
    /**
     * 关闭密码键盘的SURFACE
     * @param handle
     */
    private native void setNativeSurfaceClose(int handle);
    
    /**
     * 设置密码键盘SURFACE
     * @param handle
     * @param format
     * @param width
     * @param height
     */
    private native void setNativeSurfaceChanged(int handle, int format, int width, int height);
    
    /**
     * 创建弹出式密码键盘SURFACE
     * @param handle
     */
    private native void setNativePopSurfaceCreated(int handle);
    
    /**
     * 创建弹出式文本提示SURFACE
     * @param handle
     */
    private native void setNativePopTopSurfaceCreated(int handle);
    
    /**
     * 弹出式密码键盘SURFACE发生改变
     * @param handle
     * @param width
     * @param height
     */
    private native void setNativePopSurfaceChanged(int handle, int width, int height);
    
    /**
     * 弹出式文本提示SURFACE发生改变
     * @param handle
     * @param width
     * @param height
     */
    private native void setNativePopTopSurfaceChanged(int handle, int width, int height);
    
    /**
     * 设置密码键盘的算法
     * 密码键盘密文长度必须为16的整数倍, 密文采用PKCS5填充
     * @param handle
     * @param algorithm
     */
    private native void setNativeAlgorithmCode(int handle, String algorithm);
    
    /**
     * 设置密码键盘的挑战码
     * @param handle
     * @param challenge
     */
    private native void setNativeChallengeCode(int handle, byte[] challenge);
    
    /**
     * 设置密码键盘是否显示复杂度
     * @param handle
     * @param flag
     */
    private native void setNativeContentType(int handle, int flag);
    
    /**
     * 设置密码键盘的字典匹配
     * @param handle
     * @param dict
     */
    private native void setNativeDictionaryFilter(int handle, String dict);
    
    /**
     * 设置密码键盘按钮外观的HASH种子
     * @param handle
     * @param seed
     */
    private native void setNativeHashRandom(int handle, String seed);
    
    /**
     * 设置密码键盘外观的HASH因子
     * @param handle
     * @param factor
     */
    private native void setNativeKbdFactor(int handle, String factor);
    
    /**
     * 设置密码键盘输入完成方式
     * @param handle
     * @param mode
     */
    private native void setNativeFinishMode(int handle, short mode);
    
    /**
     * 设置密码键盘的工作模式(正常模式或HID硬键盘模式)
     * @param handle
     * @param mode
     */
    private native void setNativeKbdMode(int handle, short mode);
    
    /**
     * 设置密码键盘的模式
     * @param handle
     * @param mode
     */
    private native void setNativeMode(int handle, short mode);
    
    /**
     * 设置密码键盘随机按钮位置
     * @param handle
     * @param flag
     */
    private native void setNativeKbdRandom(int handle, boolean flag);
    
    /**
     * 设置密码键盘随机HASH指挥算法
     * @param handle
     * @param flag
     */
    private native void setNativeKbdRandomType(int handle, short flag);
    
    /**
     * 设置密码键盘使用的类型
     * @param handle
     * @param flag
     */
    private native void setNativeKbdStyle(int handle, short flag);
    
    /**
     * 设置密码键盘显示的样式
     * @param handle
     * @param style
     */
    private native void setNativeKbdType(int handle, short style);
    
    /**
     * 设置密码键盘是否震动
     * @param handle
     * @param flag
     */
    private native void setNativeKbdVibrator(int handle, boolean flag);
    
    /**
     * 获取密码键盘明文长度
     * @param handle
     * @return
     */
    private native short getNativeContentLen(int handle);
    
    /**
     * 设置密码键盘输入最大长度
     * @param handle
     * @param len
     */
    private native void setNativeMaxLength(int handle, short len);
    
    /**
     * 设置密码键盘最小长度
     * @param handle
     * @param len
     */
    private native void setNativeMinLength(int handle, short len);
    
    /**
     * 获取密码键盘复杂度
     * @param handle
     * @return
     */
    private native char getNativeDegree(int handle);
    
    /**
     * 设置密码键盘弹出显示式绘制
     * @param handle
     */
    private native void setNativeDrawFrame(int handle);
    
    /**
     * Unlike setNativeDrawFrame, this pop-up draw call also takes a flag. Only setPopDrawEnabled
     * calls it.
     */
    private native void setNativePopDrawFrame(int handle, boolean flag);
    /**
     * Draws the pop-up hint surface created through setNativePopTopSurfaceCreated. Only
     * onPopTopDrawFrame calls it.
     */
    private native void setNativePopTopDrawFrame(int handle);
    
    /**
     * 获取密码控件窗体所对应的权限信息
     * @param handle
     * @return
     */
    private native long getNativeVersion(int handle);
    
    /**
     * 向密码键盘传递触摸位置
     * @param handle
     * @param pointer
     * @param x
     * @param y
     * @return
     */
    private native int setNativeTouchPos(int handle, int pointer, float x, float y);
    
    /**
     * 获取密码键盘输入同意
     * @param handle
     * @return
     */
    private native short getNativeVerify(int handle);
    
    /**
     * 获取密码键盘最后一次错误信息
     * @param handle
     * @return
     */
    private native String getNativeLastError(int handle);
    
    /**
     * 设置密码键盘的应用，RSA公钥
     * @param handle
     * @param RSA公钥
     * @return
     */
    private native boolean setNativePublicKeyAppModulus(int handle, String RSA);
    
    /**
     * 设置密码键盘的ECC公钥
     * 公钥长度固定为65字节:第1个字节恒定为0x04(不计数); 之后32字节为X坐标值; 第16字节为Y坐标值;
     * @param ECC密钥(十六进制字符串, 04X16进制X值Y16进制YZ,16进制字符串长度必须为132个字节)
     * @return
     */
    private native boolean setNativePublicKeyECC(int handle, String hkey, String data);
    
    /**
     * 设置密码键盘的明文加密公钥
     * @param handle
     * @return
     */
    private native boolean setNativePublicKeyModulus(int handle, String RSA);
    
    /**
     * 获取密码键盘密文
     * @param handle
     * @return
     */
    private native byte[] getNativeEncryptedPinCode(int handle);
    
    /**
     * 清除密码键盘明文, 该接口将清除密码键盘中保存的所有明文以及已经输入的密码键盘长度
     * @param handle
     * @return
     */
    private native int clearNativePlaintext(int handle);
    
    /**
     * 获取密码键盘采集的复杂度信息
     * @param handle
     * @return
     */
    private native String getNativeMeasureValue(int handle);
    
    /**
     * 获取密码键盘采集到的码值信息
     * @return
     */
    private native String[] getNativeMessages();
    
    /**
     * 获取密码键盘提示区文本信息
     * @param handle
     * @param endexp
     * @return
     */
    private native String getNativePinContent(int handle, String endexp);
    
    /**
     * 该接口用于获取当前PIN密码的打乱模式
     * 0或1, 其中1表示密码键盘乱序, 程序无需做任何变更; 0表示密码键盘正序, 程序需要按照标准键盘中从小到大排列
     * @param handle
     * @return
     */
    private native short getNativeEncryptType(int handle);
    
    /**
     * 获取密码控件按钮到窗体顶端的距离
     * @return
     */
    private native short getNativeHeightType();
    
    /**
     * 设置密码键盘是否以模态方式弹出
     * @param handle
     * @param flag
     */
    private native void setNativePopMode(int handle, boolean flag);
    
    /**
     * 设置密码键盘切换按钮的模式, 除了系统键盘以外, 双屏双密码控件之间可以嵌入切换按钮，不同的模式决定了这些切换按钮的形状和样式
     * @param handle
     * @param mode
     */
    private native void setNativeSwitchMode(int handle, short mode);

    /**
     * Holds -1 until the constructor stores the value returned by createNativeSession. Every
     * wrapper below passes this value as its first native argument. KbdSession reads the public
     * field directly to build broadcast action names, so changing it also changes those names.
     */
    public int sessionHandle = -1;
    /**
     * Set to the same key that the native session was created with.
     */
    public String keyId = null;
    /**
     * onSurfaceCreated sets this before making the native call. closeSurface does not reset it.
     */
    public boolean surfaceCreated = false;
    
	/**
	 * Native层的HANDLE句柄存储在sessionHandle中, 用于标识CKBD的C++对象实例
	 * @param key
	 */
	public CKbdJniLib(String key) {
		// The native call runs before keyId is assigned, so keyId is still null if this call
		// throws.
		sessionHandle = createNativeSession(key);
		keyId = key;
	}
    
	/**
	 * 获取密码控件窗体所对应的SDK句柄
	 * @return
	 */
	public int getHandle() {
		// Returns the same value as the public sessionHandle field. KbdSession compares the
		// CKbdHandle extra of each incoming broadcast against this value.
		return sessionHandle;
	}
	
	/**
	 * 设置密码键盘可输入内容的类型 
	 * @param flag
	 */
	public void setAccepts(String flag) {
		setNativeAccepts(sessionHandle, flag);
	}
	
	/**
	 * 获取密码键盘的内容
	 * @param name
	 * @return
	 */
	public String getContent(String name) {
		return getNativeContent(sessionHandle,name);
	}
	
	/**
	 * 设置密码键盘的SURFACE句柄, 必须为MATEVIEW
	 */
	public void onSurfaceCreated() {
		surfaceCreated = true;
		// The flag is raised first, so it is already true while the native side handles the new
		// surface.
		setNativeSurfaceCreated(sessionHandle);
	}
	
	/**
	 * 关闭密码键盘的SURFACE
	 */
	public void closeSurface() {
		setNativeSurfaceClose(sessionHandle);
	}
	
	/**
	 * 设置密码键盘的SURFACE
	 * @param format
	 * @param width
	 * @param height
	 */
	public void onSurfaceChanged(int format, int width, int height) {
		setNativeSurfaceChanged(sessionHandle, format, width, height);
	}
	
	/**
	 * The pop-up surface calls carry no format argument, unlike onSurfaceChanged. Width and height
	 * are passed on here without checks.
	 */
	public void onPopSurfaceCreated() {
		setNativePopSurfaceCreated(sessionHandle);
	}
	
	public void onPopTopSurfaceCreated() {
		setNativePopTopSurfaceCreated(sessionHandle);
	}
	
	public void onPopSurfaceChanged(int width, int height) {
		setNativePopSurfaceChanged(sessionHandle, width, height);
	}
	
	public void onPopTopSurfaceChanged(int width, int height) {
		setNativePopTopSurfaceChanged(sessionHandle, width, height);
	}
	
	/**
	 * 设置密码键盘的算法
	 * 密码键盘密文长度必须为16的整数倍, 密文采用PKCS5填充
	 * @param algorithm
	 */
	public void setAlgorithmCode(String algorithm) {
		// PKCS5 padding always adds at least one byte. So n plaintext bytes give (n / 16 + 1) * 16
		// ciphertext bytes: 6 bytes give 16, and 16 bytes give 32.
		setNativeAlgorithmCode(sessionHandle, algorithm);
	}
	
	/**
	 * 设置密码键盘的挑战码
	 * @param challenge
	 */
	public void setChallengeCode(byte[] challenge) {
		// The array reference goes to the native side as it is. This wrapper makes no null or
		// length check.
		setNativeChallengeCode(sessionHandle, challenge);
	}
	
	/**
	 * 设置密码键盘是否显示复杂度
	 * @param contentType
	 */
	public void setContentType(int contentType) {
		setNativeContentType(sessionHandle, contentType);
	}
	
	/**
	 * 设置密码键盘的字典匹配
	 * @param dict
	 */
	public void setDictionaryFilter(String dict) {
		setNativeDictionaryFilter(sessionHandle, dict);
	}
	
	/**
	 * 设置密码键盘按钮外观的HASH种子
	 * @param rand
	 */
	public void setHashRandom(String rand) {
		setNativeHashRandom(sessionHandle, rand);
	}
	
	/**
	 * 设置密码键盘外观的HASH因子
	 * @param factor
	 */
	public void setKbdFactor(String factor) {
		setNativeKbdFactor(sessionHandle, factor);
	}
	
	/**
	 * 设置密码键盘输入完成方式
	 * @param finish
	 */
	public void setFinishMode(short finish) {
		setNativeFinishMode(sessionHandle, finish);
	}
	
	/**
	 * 设置密码键盘的工作模式(正常模式或HID硬键盘模式) 
	 * @param mode
	 */
	public void setKbdMode(short mode) {
		setNativeKbdMode(sessionHandle, mode);
	}
	
	/**
	 * 设置密码键盘的模式
	 * @param mode
	 */
	public void setMode(short mode) {
		setNativeMode(sessionHandle, mode);
	}
	
	/**
	 * 设置密码键盘随机按钮位置
	 * @param random
	 */
	public void setKbdRandom(boolean random) {
		setNativeKbdRandom(sessionHandle, random);
	}
	
	/**
	 * 设置密码键盘随机HASH指挥算法
	 * @param type
	 */
	public void setKbdRandomType(short type) {
		setNativeKbdRandomType(sessionHandle, type);
	}
	
	/**
	 * 设置密码键盘使用的类型
	 * @param flag
	 */
	public void setKbdStyle(short flag) {
		setNativeKbdStyle(sessionHandle, flag);
	}
	
	/**
	 * 设置密码键盘显示的样式
	 * @param style
	 */
	public void setKbdType(short style) {
		setNativeKbdType(sessionHandle, style);
	}
	
	/**
	 * 设置密码键盘是否震动
	 * @param vibrator
	 */
	public void setKbdVibrator(boolean vibrator) {
		setNativeKbdVibrator(sessionHandle, vibrator);
	}
	
	/**
	 * 获取密码键盘明文长度
	 * @return
	 */
	public short getContentLength() {
		// The native length comes back as a short. KbdSession also passes this value to the state
		// listener as its length argument.
		return getNativeContentLen(sessionHandle);
	}
	
	/**
	 * 设置密码键盘输入最大长度
	 * @param length
	 */
	public void setMaxLength(short length) {
		setNativeMaxLength(sessionHandle, length);
	}
	
	/**
	 * 设置密码键盘最小长度
	 * @param len
	 */
	public void setMinLength(short len) {
		setNativeMinLength(sessionHandle, len);
	}
	
	/**
	 * 获取密码键盘复杂度
	 * @return
	 */
	public char getDegree() {
		return getNativeDegree(sessionHandle);
	}
	
	/**
	 * 设置密码键盘弹出显示式绘制
	 */
	public void drawFrame() {
		setNativeDrawFrame(sessionHandle);
	}
	
	public void setPopDrawEnabled(boolean flag) {
		setNativePopDrawFrame(sessionHandle, flag);
	}
	
	public void onPopTopDrawFrame() {
		setNativePopTopDrawFrame(sessionHandle);
	}
	
	/**
	 * 获取密码控件窗体所对应的权限信息
	 * @return
	 */
	public long getVersion() {
		return getNativeVersion(sessionHandle);
	}
	
	/**
	 * 获取密码键盘所对应的状态信息
	 * @return
	 */
	public short getVerify() {
		return getNativeVerify(sessionHandle);
	}
	
	/**
	 * 向密码键盘传递触摸位置
	 * @return
	 */
	public int sendTouch(int pointer, float x, float y) {
		// The native result is returned unchanged. Its meaning comes from the native side.
		return setNativeTouchPos(sessionHandle, pointer, x, y);
	}
	
	public String getLastError() {
		return getNativeLastError(sessionHandle);
	}
	
	/**
	 * 设置密码键盘的应用，RSA公钥
	 * @param key
	 * @return
	 */
	public boolean setPublicKeyAppModulus(String key) {
		return setNativePublicKeyAppModulus(sessionHandle, key);
	}
	
	/**
	 * 设置密码键盘的ECC公钥
	 * 公钥长度固定为65字节:第1个字节恒定为0x04(不计数); 之后32字节为X坐标值; 第16字节为Y坐标值;
	 * @param hkey ECC密钥(十六进制字符串, 04X16进制X值Y16进制YZ,16进制字符串长度必须为132个字节)
	 * @return
	 */
	public boolean setPublicKeyECC(String hkey, String data) {
		return setNativePublicKeyECC(sessionHandle, hkey, data);
	}
	
	/**
	 * 设置密码键盘的明文加密公钥
	 * @param key
	 * @return
	 */
	public boolean setPublicKeyModulus(String key) {
		return setNativePublicKeyModulus(sessionHandle, key);
	}
	
	/**
	 * 获取密码键盘密文
	 * @return
	 */
	public byte[] getEncryptedPinCode() {
		return getNativeEncryptedPinCode(sessionHandle);
	}
	
	/**
	 * 清除密码键盘明文, 该接口将清除密码键盘中保存的所有明文以及已经输入的密码键盘长度
	 * @return
	 */
	public int clearPlaintext() {
		return clearNativePlaintext(sessionHandle);
	}
	
	/**
	 * 获取密码键盘采集的复杂度信息
	 * @return
	 */
	public String getMeasureValue() {
		return getNativeMeasureValue(sessionHandle);
	}
	
	/**
	 * 获取密码键盘采集到的码值信息
	 * @return
	 */
	public String[] getMessages() {
		// The native call takes no handle, so the result is not selected by this session's handle.
		return getNativeMessages();
	}
	
	/**
	 * 获取密码键盘提示区文本信息
	 * @param endexp
	 * @return
	 */
	public String getPinContent(String endexp) {
		return getNativePinContent(sessionHandle, endexp);
	}
	
	/**
	 * 该接口用于获取当前PIN密码的打乱模式
	 * 0或1, 其中1表示密码键盘乱序, 程序无需做任何变更; 0表示密码键盘正序, 程序需要按照标准键盘中从小到大排列
	 * @return
	 */
	public short getEncryptType() {
		return getNativeEncryptType(sessionHandle);
	}
	
	/**
	 * 获取密码控件按钮到窗体顶端的距离
	 * @return
	 */
	public short getHeightType() {
		// Also takes no handle, so the result is not tied to this session.
		return getNativeHeightType();
	}
	
	/**
	 * 设置密码键盘是否以模态方式弹出
	 * @param pop
	 */
	public void setPopMode(boolean pop) {
		setNativePopMode(sessionHandle, pop);
	}

	/**
	 * 设置密码键盘切换按钮的模式
	 * 除了系统键盘以外, 双屏双密码控件之间可以嵌入切换按钮，不同的模式决定了这些切换按钮的形状和样式
	 * @param mode
	 */
	public void setSwitchMode(short mode) {
		setNativeSwitchMode(sessionHandle, mode);
	}
	
	/**
     * CKBD如果不再显示, 则需要调用该接口销毁
     */
    public void destroy() {
    	// sessionHandle keeps its value after this call, so any later call through this object
    	// passes the released handle to the native side. KbdSession calls this only from its own
    	// destroy, and KbdBridge removes the session from its lists right after.
    	destroyNativeSession(sessionHandle);
    }
}
