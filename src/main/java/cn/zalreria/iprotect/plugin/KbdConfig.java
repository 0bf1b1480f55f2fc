package cn.zalreria.iprotect.plugin;

import android.graphics.Color;

/**
 * @ClassName: KbdConfig
 * 
 *  通过那个该类可以设置密码键盘控件的各种属性, 密码键盘创建之前必须先设置这些属性信息
 */
public class KbdConfig {
	
	/** 实际密码控件名称, 用于在同一个页面中出现多个密码键盘界面时,区分使用 */
	public String name = "CC-iProtect plugin";
	
	/** 键盘类型,可输入系统默认键盘和处理密码键盘,0:处理密码键盘,1:系统键盘*/
	public short kbdType = 0;
	
	/** 软键盘的图片模式,0:处理密码键盘,0.png, 1:系统键盘*/
	public short kbdStyle = 0;
	
	/** 密码键盘内嵌还是弹出, 该字段必须在KBDTYPE=0时才有效*/
	public short softkbdView = 0;
	
	/** 软键盘的输入模式, 0:正常输入,1:硬键盘输入*/
	public short kbdMode = 0;
	
	/** PIN控件ername占位符,可选参数 */
	public char maskChar = '*';
	
	/** PIN控件errorStyle的字体颜色,可选参数 */
	public int textColor = Color.BLACK;
	
	/** keyin的accepts属性,必填参数 */
	public String acceptPattern = "[:print:]+";
	
	/** PIN最大长度,必填参数 */
	public short maxLength = 12;
	
	/** PIN最小长度,必填参数 */
	public short minLength = 6;
	
	/** 软键盘是否随机,0为不随机,1为随机 */
	public boolean randomKeys = true;
	
	/** 软键盘是否随机获取密码控件数据，0为Hash校验，1为数据加密，若没有此标签，默认hash校验*/
	public short randomType = 0;
	
	/**
	 * 点击按键是否震动 0:不震动
	 * 
	 * 1:震动
	 */
	public boolean kbdVibrator = false;
	
	/**
	 * 弹出键盘模式，true表示是弹出模式，false表示内嵌模式
	 * */
	public boolean popFlag = false;
	
	/**
	 * 键盘内嵌的情况下，当触摸键盘的空白地方时，键盘是否自动聚集进入
	 * */
	public boolean autoFocus = true;
	
	/**
	 * 在用户触摸密码控件时，密码键盘是否会随机发出系统的声音，仅禁用声音
	 * */
	public boolean soundOn = true;
	
	/**
	 * 弹出时widget提示框
	 * */
	public boolean popTopFlag = true;
	
	/**
	 * 键盘初始化时，背景是否调整尺寸，如果为false, 则按度量衡为主，如果为true，则scaleX，scaleY为主
	 * */
	public boolean isZoomOut = false;
	
	/**
	 * 键盘的宽度比例尺度
	 * */
	public float zoomOutScaleX = 2.0f / 3.0f;
	
	/**
	 * 键盘的高度比例尺度
	 * */
	public float zoomOutScaleY = 2.0f / 3.0f;
	
	/**
	 * 显示强度图标, 1:显示
	 * */
	public short contentType = 0;
	
	/**
	 * 显示切换按钮控制 0:关闭状态  1:打开状态
	 * */
	public short switchMode = 0;
	
	/**
	 * 距顶部的位置决定弹出框的位置布局  0:正常定义位置  1:顶部定义位置
	 * */
	public short heightType = 0;
	
	/**
	 * Static and mutable, so a change applies to every configuration in the process at once.
	 */
	public static float maxZoom = 4.0f;

	/**
	 * Float division gives 0.5625. Integer division, 9 / 16, would give 0.
	 */
	public static float aspectRatio = 9.0f / 16.0f;
}
