/*
 * Keeps one shared registry of open BaseActivity instances and a current language string, so any
 * screen can close all tracked screens or end the whole process. Callers add and remove activities
 * from the stack; finishAllActivity and appExit act on that stack.
 */
package com.seldelia.appgj

import android.app.ActivityManager
import android.content.Context

import com.seldelia.pda.view.BaseActivity

import java.util.Stack

class SeldeliaManger {

    companion object{
        private var instance:SeldeliaManger ?=null
        /**
         * Creates the instance on the first call and returns the same one afterwards.
         */
        fun getSeldeliaManger():SeldeliaManger{
            if(instance==null)
                instance=SeldeliaManger()
            return instance!!
        }
    }

    /**
     * Null until the first addActivity or removeActivity call creates it.
     */
    var activityStack: Stack<BaseActivity>?=null

    var currentLanguage:String="Chinese"

    fun addActivity(activity: BaseActivity){
        if(activityStack==null){
            activityStack= Stack()
        }
        activityStack?.add(activity)
    }

    fun removeActivity(activity: BaseActivity){
       if(activityStack==null){
            activityStack= Stack()
        }
        activityStack?.remove(activity)
    }

    /**
     * Finishes activities in the order they were added, then empties the stack so finished screens
     * are no longer held.
     */
    fun finishAllActivity(){
        for(activity in activityStack!!){
            activity.finish()
        }
        activityStack?.clear()
    }

    /**
     * Order matters: activities finish first, then this package's background processes are killed,
     * then the process exits. If a step throws, for example a SecurityException from the activity
     * manager, the exception is printed and exit is skipped.
     */
    fun appExit(context: Context) {
        try {
            finishAllActivity()
            val activityMgr =  context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityMgr.killBackgroundProcesses(context.packageName);
            System.exit(0);
        } catch (e:java.lang.Exception) {
            e.printStackTrace();
        }
    }

}
