package com.talvoria.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import com.talvoria.cordova.server.Server;

import org.apache.cordova.JSConfigInfo;
import org.json.JSONException;

public abstract class NGAbstractPushMessageParser {

	/**
	 * 用于匹配Intent 以判断是否需要执行
	 * @param action Intent携带的action 参数
	 * @return true 表示需要调用onReceive(Context context, Intent intent)进行消息处理
	 */
	public abstract boolean isMyAction(String action);
	
	/**
	 * 接收上游推送消息入口函数
	 * 用于井对不同类型消息进行数据解析 
	 * @param context Context
	 * @param intent 包含推送的消息intent
	 */
	public abstract void onReceive(Context context,Intent intent);
	
	/**
	 * 获取消息体(content)
	 * @param extras 推送消息的bundle
	 * @return 消息体(content)
	 */
	protected abstract String getContent(Bundle extras);
	
	/**
	 * 获取消息标题(title)
	 * @param extras 推送消息的bundle
	 * @return 消息标题(title)
	 */
	protected abstract String getTitle(Bundle extras);
	
	/**
	 * 获取消息唯一标识符(messge id) 用于消息ACK应答中的标识
	 * @param extras 推送消息的bundle
	 * @return 消息表示符(messge id)
	 */
	protected abstract String getMessageId(Bundle extras);

	/**
	 * 获取消息时间戳(messge TimeStamp)
	 * @param extras 推送消息的bundle
	 * @return 消息的服务发送时间戳(millseconds)
	 */
	protected abstract long getTimeStamp(Bundle extras);
	
	/**
	 * 处理推送消息内容
	 * @param context Context instance
	 * @param extras 推送消息的bundle
	 */
	protected void processCustomMessage(Context context,Bundle extras) {
		
		if(extras!=null){
			String title = getTitle(extras);
			String content = getContent(extras);
			String messageId = getMessageId(extras);
			long timestamp= getTimeStamp(extras);
			
			boolean needDeal = NGPush.getInstance().insertMessageId(context,messageId,timestamp);
			if(!needDeal){
				return;
			}
			
			int state = State.getInstance().getFlag();
			  int count = Server.getCount();
			  int unread = Server.getUnread();
			  boolean isAlike = false;
			  
			  /**
			   * If in background
			   */
			  if(state != 1){
				  /**
				   * If it's a diffrent conversation
				   */
				  if(!isAlike){
					  unread++;
					  count++;
					  Server.setCount(count);
					  Server.setUnread(unread);
					  /**
					   * If it more than 1,and new message alert
					   */
					  if(unread > 1){
						  title += "("+unread+"条新消息)";
					  }
				  }
				  
				  /**
				   * If it's in the same conversation
				   */
				  else{
					  /**
					   * If it more than 1,and new message alert
					   * There is no need for the method Server.setCount(count);!
					   */
					  if(unread > 1){
						  title += "("+unread+"条新消息)";
					  }
				  }
				  
				  /**************************
				   * Create the Notification
				   **************************/
				  String flag = JSConfigInfo.getKeyValue(context, "vibrate");
				  NGDeviceBrand brand = NGDeviceBrand.OTHERS;
				  
				  try {
					brand = NGDevice.getBrandByDeviceInfo(NGDevice.getDeviceInfo(context));
				  } catch (JSONException e) {
					e.printStackTrace();
				  }
				  
				  NGNotification ngnotification = NGNotificationFactory.getNotification(brand);
				  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					  Notification.Builder b = ngnotification.buildNotification(context,title,content,state);
					  ngnotification.showNotification(context, b,count);
					   /**
					     * Vibrate
					     */
					  if("1".equals(flag)||flag.equals("")){
						  Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						  v.vibrate(200);
					  }
				  }
				  else{
					  NotificationManager	notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); //通知管理启动
						final Notification note = new Notification();
						  
					      int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());//这是R的icon
						  note.icon = icon;
						  note.tickerText = title+":"+content;//弹出来时的第一个消息，就是第一封信
						  note.when = System.currentTimeMillis();//发信时
						  if(state == 0){
							  note.defaults |= Notification.DEFAULT_SOUND;      // 设置默认声音
						  }
						  note.flags = Notification.FLAG_AUTO_CANCEL;
						  note.defaults |= Notification.DEFAULT_VIBRATE;//默认震动

						  Intent i = new Intent();
						  String className = context.getPackageName() + ".netcall";//这里packname是包名 netcall是扩展 是你的启动activity
						  i.setComponent(new ComponentName(context, className));
						  PendingIntent intent = PendingIntent.getActivity(context, 1, i, 0); 

						  note.audioStreamType = Notification.STREAM_DEFAULT;
						  note.setLatestEventInfo(context, title, content, intent);
						  notificationManager.notify(1, note);
				  }
			  }
			  
			 NGPush.getInstance().ack(messageId);
		}
	}
}
