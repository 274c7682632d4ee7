package com.talvoria.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.JSConfigInfo;

public class NGNotification {

	private static int NOTIFICATION_ID = 1001;
	private Random random = new Random();
	/**
	 * 获取一个NotificationId
	 * @return 用于PUSH 的Notofication id
	 */
	protected int getNotificationId() {
		return NOTIFICATION_ID;
	}

	/**
	 * 设置Notification点击事件
	 * @param ctx 应用的Context
	 * @param mBuilder
	 * @return 设置好点击事件的builder
	 */
	protected Notification.Builder setClickEvent(Context ctx,Notification.Builder mBuilder){
		Intent notify=new Intent().setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);//这里packname是包名 netcall是扩展 是你的启动activity
		String className = ctx.getPackageName() + ".netcall";
		notify.setComponent(new ComponentName(ctx, className));
		int hash = new Random().nextInt();
		PendingIntent pit = PendingIntent.getActivity(ctx, hash, notify, PendingIntent.FLAG_IMMUTABLE);//PendingIntent封装了原Intent
		return mBuilder.setContentIntent(pit);

	}

	/**
	 * 创建一个Notification的builder
	 * @param ctx 应用Context
	 * @param title 通知栏标题
	 * @param content 通知栏内容
	 * @param mode 应用状态标志,为1时不设置提示音和震动
	 * @return 设置好点击事件的Notification builder
	 */
	public Notification.Builder  buildNotification(Context ctx,String title,String content,int mode){
		Resources resource = ctx.getResources(); //得到资源
		int icon = resource.getIdentifier("icon", "drawable", ctx.getPackageName());//这是R的icon
		Bitmap bt = BitmapFactory.decodeResource(ctx.getResources(), icon);
		Notification.Builder builder =  new Notification.Builder(ctx).setContentTitle(title).setContentText(content).setTicker(content).setSmallIcon(icon).setLargeIcon(bt).setAutoCancel(true).setOngoing(false);
		//前台
		  if(mode==1){
		  }
		  else{
			  String flag = JSConfigInfo.getKeyValue(ctx, "voice");
			  if("1".equals(flag)||flag.equals("")){
				  builder.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND);
			  }
			  else{
				  builder.setDefaults(Notification.DEFAULT_VIBRATE);//默认震动
			  }
		  }
		return setClickEvent(ctx,builder);
	}

	/**
	 * 显示Notification
	 * @param ctx 应用Context
	 * @param notificationBuilder
	 */
	public void showNotification(Context ctx,Notification.Builder notificationBuilder,int count){
		NotificationManager mNotifyMgr = (NotificationManager) ctx .getSystemService(Context.NOTIFICATION_SERVICE);
		final int id = getNotificationId();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mNotifyMgr.notify(id, notificationBuilder.getNotification());
		} else {
			Notification notification = notificationBuilder.build();
			//角标
			ShortcutBadger.applyCount(ctx, count);
			mNotifyMgr.notify(id, notification);
		}
	}

}
