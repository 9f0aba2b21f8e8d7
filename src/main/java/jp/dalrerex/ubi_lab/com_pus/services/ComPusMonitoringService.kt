/*
 * Runs as a sticky foreground service that keeps watching Bluetooth beacon regions for bound
 * clients and regularly uploads the user's location with the last ranged beacons. Clients call the
 * AIDL stub, which records each request as a MonitoringCommand in mMonitoringRegions under a
 * per-client copy of the region and hands that copy to a lazily built BeaconLocationManager.
 * Manager events reach BeaconLocationListenerImpl, which updates the command's state, posts
 * CallbackInfo messages to LocalHandler for delivery to the owning client and adds notices through
 * BeaconMonitoringBroadcastReceiver. When scheduling is on, MonitoringScheduler restarts all
 * monitoring every interval and LocalHandler stops it after the period, while a 10-second routine
 * timer revives an idle scheduler or uploads and broadcasts sensor and beacon data. onCreate must
 * run before onStartCommand, since later steps use the handler and location manager it builds.
 */
package jp.dalrerex.ubi_lab.com_pus.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Process
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.support.v4.app.NotificationCompat

import com.google.gson.Gson

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import jp.abidarma.android.ble.beacon.Beacon
import jp.abidarma.android.ble.beacon.BeaconLocationListener
import jp.abidarma.android.ble.beacon.BeaconLocationManager
import jp.abidarma.android.ble.beacon.BeaconRegion
import jp.dalrerex.ubi_lab.com_pus.IComPusMonitoringService
import jp.dalrerex.ubi_lab.com_pus.IComPusMonitoringServiceCallback
import jp.dalrerex.ubi_lab.com_pus.R
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractService
import jp.dalrerex.ubi_lab.com_pus.constants.IntegerConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StatusConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.models.BeaconRegion as ComPusBeaconRegion
import jp.dalrerex.ubi_lab.com_pus.models.CapturedBeacons
import jp.dalrerex.ubi_lab.com_pus.models.User
import jp.dalrerex.ubi_lab.com_pus.models.message.LocationMessage
import jp.dalrerex.ubi_lab.com_pus.models.message.UploadMonitoringDataMessage
import jp.dalrerex.ubi_lab.com_pus.receivers.BeaconMonitoringBroadcastReceiver
import jp.dalrerex.ubi_lab.com_pus.receivers.NotificationReceiver
import jp.dalrerex.ubi_lab.com_pus.utils.ServerConnectionHelper
import jp.dalrerex.ubi_lab.com_pus.utils.TrayPreferencesManager
import jp.dalrerex.ubi_lab.com_pus.utils.Utility

import org.json.JSONException

/**
 * The handler-leak lint check is turned off for the class, whose LocalHandler is an inner class
 * holding the service; onDestroy clears mLocalHandler so later timer runs and callbacks find it
 * null and post nothing.
 */
@SuppressLint("HandlerLeak")
class ComPusMonitoringService : AbstractService() {
    companion object {
        private val TAG: String = "ComPusMonitoringService"

        /**
         * Callback type codes carried in CallbackInfo.type; callbackToClient maps each one to one
         * method of IComPusMonitoringServiceCallback, and the same code is passed on to
         * sendUpdateWidget.
         */
        const val CALLBACK_MONITORING_STATE = 5
        const val CALLBACK_MONITOR_STARTED = 1
        const val CALLBACK_MONITOR_ENTER = 2
        const val CALLBACK_MONITOR_EXIT = 3
        const val CALLBACK_MONITOR_ERROR = 4

        /**
         * Values of MonitoringCommand.command: only CMD_START_MONITOR commands are restarted and
         * stopped by the scheduler, while CMD_GET_RANGE_STATUS ones only answer a state request.
         */
        const val CMD_START_MONITOR = 1
        const val CMD_GET_RANGE_STATUS = 5

        /**
         * Message codes handled by LocalHandler, so work started on timer and binder threads runs
         * on the thread that created the handler.
         */
        private const val EVENT_CALLBACK_TO_CLIENT = 1000
        private const val EVENT_RESTART_AFTER_AUTOSTOP = 1002
        private const val EVENT_STOP_SCHEDULED_MONITORING = 1003

        private const val TIMEOUT_INTERNAL_RANGING:Long = 10000 //10 sec

        /** The identifier of a client's region as copied for scanning, and its key in mMonitoringRegions. */
        private fun scanIdentifier(identifier: String, clientName: String) = identifier + "@" + clientName.hashCode()
    }
    /**
     * Supplies the sensor data that the routine task copies into location; started in
     * onStartCommand and stopped in onDestroy.
     */
    private var locationManager: ComPusLocationManager? = null
    /**
     * Beacons from the latest ranging results, written by updateCapturedBeaconList and read as a
     * message by each upload and broadcast.
     */
    private var capturedBeacons: CapturedBeacons = CapturedBeacons(HashMap())
    /**
     * Holds an empty Location with the given provider name until a routine tick copies sensor data
     * into it; sendDataToActivity reads this field rather than asking the sensors again.
     */
    private var location: Location = Location("dummy")


    override fun onCreate() {
        super.onCreate()
        Utility.Debug.log(TAG, "onCreate()")
        // No client is counted until registerCallback sets mBound to the number of registered
        // client names.
        mBound = 0
        // The handler is built on the thread running onCreate, so its messages are handled there;
        // it must exist before onStartCommand starts the timers that post to it.
        mLocalHandler = LocalHandler()
        locationManager = ComPusLocationManager(this)

    }
    override fun onStartCommand(intent:Intent?, flags:Int , startId: Int ):Int{
        Utility.Debug.log(TAG, "onStartCommand(" + startId + "): " + intent)
        // Read again on each start command, so a user saved since the last start is picked up; the
        // routine task needs user.id before it uploads.
        createInstances()
        showBackgroundNotification()
        // Monitoring is requested before the routine timer starts; that timer's first tick runs at
        // once and calls forceStartMonitoringScheduler again if the scheduler is still not
        // running.
        forceStartMonitoringScheduler()
        startRoutineTask()
        locationManager?.start()
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        Utility.Debug.log(TAG, "onBind(): " + intent)
        // Every client gets the same stub; the calling client is known only from the clientName
        // each method passes.
        return mBeaconMonitoringServiceIf
    }

    override fun onUnbind(intent: Intent): Boolean {
        Utility.Debug.log(TAG, "onUnbind(): " + intent)
        val result = super.onUnbind(intent)
        // The manager is dropped only when no client callback is registered and no command
        // remains, so regions still being watched keep their scans.
        if (mBound <= 0 && mBeaconLocationManager != null && mMonitoringRegions.size <= 0) {
            disposeManager()
        }
        return result
    }

    override fun onDestroy() {
        Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, "onDestroy(): ")
        // Teardown order: routine task, sensors, scheduler and manager stop first, then the
        // foreground notice is removed, and the handler is cleared last.
        stopRoutineTask()
        locationManager?.stop()
        stopMonitoringScheduler()
        disposeManager()
        // stopForeground(true) also removes the ongoing notice posted in
        // showBackgroundNotification.
        stopForeground(true)
        stopSelf()
        // Unless a client called killService, the service asks to be started again;
        // startResidentMonitoring skips this while Utility.Service still reports it running.
        if (!killFlag) {
            startResidentMonitoring(this, true)
        }

        mLocalHandler = null
    }
    /***************************
     * Setters
     ****************************/
    private fun setKillFlag() {
        // Only this flag is set: the service keeps running, and the flag only keeps onDestroy from
        // restarting it.
        killFlag = true
    }


    /* ****************************
     * Create Instances
     ********************************/
    private fun createInstances() {
        // A new helper and a fresh user model are made on every start command, replacing those
        // from earlier starts.
        this.serverConnectionHelper = ServerConnectionHelper(null, null, this, null)
        this.user = TrayPreferencesManager(this).getUserModel()
    }

    /**
     * Starts this service with an extra recording whether the start comes from boot completion,
     * unless it already runs; it returns this service, not a new instance.
     */
    fun startResidentMonitoring(context: Context, isStartAtBootComplete: Boolean): ComPusMonitoringService {
        Utility.Debug.log(TAG, "startResidentMonitoring()")
        if (!Utility.Service.isServiceRunning(context, this.javaClass.name)) {
            val bundle = Bundle()
            bundle.putBoolean(StringConstants.INTENT_EXTRA_KEY_IS_START_AT_BOOT_COMPLETE, isStartAtBootComplete)
            val intent = Intent(context, this.javaClass)
            intent.putExtras(bundle)
            context.startService(intent)
        }
        return this
    }

    private fun showBackgroundNotification() {
        val notificationIntent = Intent(this, ComPusMonitoringService::class.java)
        // This service intent is replaced further down by a second setContentIntent carrying a
        // broadcast to NotificationReceiver, so a tap on the notice reaches that receiver.
        val pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0)

        // The channel id given is the class's simple name; the builder is finished below with the
        // lowest priority and as ongoing, so the user can't swipe the notice away.
        val builder = NotificationCompat.Builder(applicationContext,
                                                 ComPusMonitoringService::class.java.simpleName)
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(false)
                                        .setContentTitle("com-pus")
                                        .setContentText("タップして起動")
                                        .setSmallIcon(R.mipmap.ic_launcher)
        this.notification = builder
                .setContentIntent(Utility.Service.getPendingIntentWithBroadcast(
                        this.applicationContext, NotificationReceiver.CLICK_NOTIFICATION, null))
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true)
                .build()
        // Notification の登録
        if (notification != null) {
            this.notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The same id is used for notify and startForeground, so both refer to one ongoing
            // notification.
            notificationManager?.notify(IntegerConstants.NOTIFICATION_ID_BEACON_BACKGROUND_MONITORING, notification)
            startForeground(IntegerConstants.NOTIFICATION_ID_BEACON_BACKGROUND_MONITORING, notification)
        }
    }

    private fun startRoutineTask() {
        // The null check keeps one timer across repeated start commands; the same routineTimerTask
        // object runs at once and then every 10 000 ms.
        if (routineTimer == null) {
            routineTimer = Timer()
            routineTimer?.schedule(routineTimerTask, 0, 10 * 1000)
        }
    }

    private fun stopRoutineTask() {
        if (routineTimer != null) {
            // Cancelling discards the timer, so a later startRoutineTask builds a new one.
            routineTimer?.cancel()
            routineTimer = null
        }
    }
    /**
     * Only USER_LOCATION_UPDATED is handled: its location tag is forwarded in a broadcast limited
     * to this app's package. The tag must be in objects as a String; a null map or a missing entry
     * makes the cast throw.
     */
    @Throws(JSONException::class)
    override fun serverConnectionCallback(callbackId: Int, objects: HashMap<String, Any?>?) {
        Utility.Debug.log(TAG, "serverConnectionCallback() #" + callbackId)
        if (callbackId == StatusConstants.USER_LOCATION_UPDATED) {
            val locationTag: String = objects?.get(StringConstants.CALLBACK_OBJ_KEY_USER_LOCATION_TAG) as String
            val intent = Intent(StringConstants.ACTION_USER_LOCATION_UPDATE_FROM_SERVICE)
            intent.putExtra(StringConstants.CALLBACK_OBJ_KEY_USER_LOCATION_TAG, locationTag)
            intent.setPackage(packageName)
            sendBroadcast(intent)
        }
    }
    /**
     * Builds one JSON upload message from the current time, the user's id, the stored location and
     * the captured beacons, and broadcasts it to this app only; user and its id must be non-null,
     * which the routine task checks before calling.
     */
    fun sendDataToActivity() {
        Utility.Debug.log(TAG, "mBound : " + mBound)
        // Intentのaction StringでActivity側と区別
        val json = gson.toJson(
                UploadMonitoringDataMessage(System.currentTimeMillis(), this.user!!.id!!,
                                            LocationMessage().makeMessage(this.location),
                                            this.capturedBeacons.getCapturedBeaconMessage()))
        val intent = Intent(StringConstants.ACTION_DATA_SEND_FROM_SERVICE)
        intent.putExtra(StringConstants.CALLBACK_OBJ_KEY_SERVICE_JSON_DATA, json)
        intent.setPackage(packageName)
        this.sendBroadcast(intent)
    }
    /*****************************
     *
     * Beacon Monitoring
     *
     ***************************/
    private var notificationManager: NotificationManager? = null
    private var notification: Notification? = null

    /**
     * Number of client names with a registered callback, kept equal to mCallbacks.size; volatile
     * because binder threads write it while the handler and listener read it without the lock.
     */
    @Volatile
    private var mBound: Int = 0

    private val gson = Gson()
    private var serverConnectionHelper: ServerConnectionHelper? = null
    private var user: User? = null
    /**
     * Set by killService; when true, onDestroy does not restart the service.
     */
    private var killFlag: Boolean = false
    private var routineTimer: Timer? = null

    /**
     * One task object serves the service's whole life: each tick either revives the scheduler or,
     * when a user id and sensor data exist, uploads and broadcasts, never both in one tick.
     */
    private val routineTimerTask: TimerTask = object : TimerTask() {
        override fun run() {
            //ユーザ情報のサーバ送信
            if (!isRunningMonitoringScheduler()) {
                forceStartMonitoringScheduler()
            }
            else if (user?.id != null && locationManager?.getSensorData() != null)
            {
                // Sensor data is read once to check and again here; the value stored here is what
                // the upload and the following broadcast both send.
                location = locationManager?.getSensorData()!!
                serverConnectionHelper?.uploadMonitoringData(user!!, location,
                        capturedBeacons.getCapturedBeaconMessage())
                sendDataToActivity()
            }
        }
    }
    /***************************************************
     * Beacon Report Misc
     * **********************************************/
    /* Beacon Report Callback to Activity & Client */
    @Transient
    private val mCallbacks = Collections.synchronizedMap(HashMap<String, RemoteCallbackList<IComPusMonitoringServiceCallback>>())

    /*
     * スキャン処理スケジューリング
     */
    private var mIsEnabledScheduling = true
    /**
     * Scheduling is on from the start with the default interval and period; setMonitoringSchedule
     * can replace both or turn scheduling off.
     */
    private var mSchedulingInterval = IntegerConstants.BEACON_MONITORING_SCHEDULING_INTERVAL.toLong()
    private var mSchedulingPeriod = IntegerConstants.BEACON_MONITORING_SCHEDULING_PERIOD.toLong()
    /**
     * Built on the first startMonitoringScheduler call that passes its checks and kept afterwards;
     * stop() leaves the object, which is rescheduled before its next start.
     */
    private var mMonitoringScheduler: MonitoringScheduler? = null
    /**
     * Null before onCreate and after onDestroy; every poster checks it first, so messages sent
     * outside that span are dropped.
     */
    private var mLocalHandler: LocalHandler? = null

    /**
     * Binder entry points, called on binder threads; the region methods ignore a null region,
     * getPid returns this process id and killService only sets killFlag.
     */
    @Transient
    private val mBeaconMonitoringServiceIf = object : IComPusMonitoringService.Stub() {
        override fun getPid(): Int {
            Utility.Debug.log(TAG, "getPid(): " + Process.myPid())
            return Process.myPid()
        }

        override fun registerCallback(clientName: String, callback: IComPusMonitoringServiceCallback) {
            Utility.Debug.log(TAG, "mBeaconMonitoringServiceIf.registerCallback($clientName): " + Process.myPid())
            this@ComPusMonitoringService.registerCallback(clientName, callback)
        }

        override fun unregisterCallback(clientName: String) {
            Utility.Debug.log(TAG, "mBeaconMonitoringServiceIf.unregisterCallback($clientName): " + Process.myPid())
            this@ComPusMonitoringService.unregisterCallback(clientName)
        }

        @Throws(RemoteException::class)
        override fun startMonitoring(clientName: String, region: ComPusBeaconRegion?) {
            if (region != null) {
                startMonitor(region, clientName)
            }
        }

        @Throws(RemoteException::class)
        override fun stopMonitoring(clientName: String, region: ComPusBeaconRegion?) {
            Utility.Debug.log(TAG, "mBeaconMonitoringServiceIf.stopMonitoring($clientName): " + Process.myPid())
            if (region != null) {
                stopMonitor(region, clientName)
            }
        }

        @Throws(RemoteException::class)
        override fun requestRegionStatus(clientName: String, region: ComPusBeaconRegion?) {
            Utility.Debug.log(TAG, "mBeaconMonitoringServiceIf.requestRegionStatus($clientName, $region): " + Process.myPid())
            if (region != null) {
                getRegionStatus(region, clientName)
            }
        }

        @Throws(RemoteException::class)
        override fun startRanging(clientName: String, region: ComPusBeaconRegion) {
        }

        @Throws(RemoteException::class)
        override fun stopRanging(clientName: String, region: ComPusBeaconRegion) {
        }

        @Throws(RemoteException::class)
        override fun setMonitoringSchedule(clientName: String, interval: Long, period: Long) {
            Utility.Debug.log(TAG, "mBeaconMonitoringServiceIf.setMonitoringSchedule($clientName, $interval, $period): " + Process.myPid())
            // Interval and period are in milliseconds as used by Timer and
            // sendEmptyMessageDelayed; clientName is only logged, so one schedule is shared by all
            // clients.
            this@ComPusMonitoringService.setMonitoringSchedule(interval, period)
        }

        @Throws(RemoteException::class)
        override fun killService() {
            Utility.Debug.log(TAG, "mBeaconMonitoringServiceIf.killService()")
            setKillFlag()
        }
    }


    /**
     * Runs scanning in bursts: every mInterval ms its task restarts all monitoring and queues a
     * stop after mPeriod ms. With interval 60 000 and period 10 000, scans run for about 10 s of
     * each minute.
     */
    private inner class MonitoringScheduler(interval: Long, period: Long) {
        private var mTimer: Timer? = null
        private var mTask: TimerTask? = null
        /**
         * -1 marks an unset or stopped schedule, which start() refuses to run.
         */
        private var mInterval = -1L
        private var mPeriod = -1L
        private var running = false

        init {
            Utility.Debug.log(TAG, "MonitoringScheduler(): モニタリングスケジューリング [コンストラクタ]\n||\tinterval :\t$interval\n||\tperiod :\t$period")
            mInterval = interval
            mPeriod = period
        }

        private fun setRunning(isRunning: Boolean) {
            running = isRunning
        }

        @Synchronized
        fun isRunning(): Boolean {
            return running
        }

        /**
         * Only stores the new values; they take effect on the next start(), which rebuilds the
         * timer.
         */
        @Synchronized
        fun reschedule(interval: Long, period: Long) {
            mInterval = interval
            mPeriod = period
        }

        @Synchronized
        fun start() {
            // A stopped scheduler holds -1 here, so start() after stop() does nothing until
            // reschedule supplies positive values.
            if (mInterval <= 0 || mPeriod <= 0) {
                Utility.Debug.log(TAG, "MonitoringScheduler.start(): ignored.")
                return
            }
            Utility.Debug.log(TAG, "MonitoringScheduler.start(): ")
            running = true

            // Cancelling the previous task and timer keeps one timer per scheduler, so repeated
            // starts don't stack bursts.
            if (mTask != null) {
                mTask!!.cancel()
                mTask = null
            }

            if (mTimer != null) {
                mTimer!!.cancel()
                mTimer = null
            }

            mTask = MonitoringTask()
            // A daemon timer does not keep the process alive on its own; the first burst begins 10
            // ms after start and later ones follow at a fixed rate.
            mTimer = Timer("MonitoringScheduling"+hashCode(), true)
            mTimer!!.scheduleAtFixedRate(mTask!!, 10, mInterval)
        }


        @Synchronized
        fun stop() {
            Utility.Debug.log(TAG, "MonitoringScheduler.stop(): ")
            running = false

            if (mTask != null) {
                mTask!!.cancel()
                mTask = null
            }

            if (mTimer != null) {
                mTimer!!.cancel()
                mTimer = null
            }

            // Clearing the values makes a later start() do nothing until reschedule; a stop
            // already queued on the handler is removed by stopMonitoringScheduler, not here.
            mInterval = -1
            mPeriod = -1
        }

        private inner class MonitoringTask : TimerTask() {

            /**
             * Any exception is caught and logged, since a TimerTask that throws ends its Timer and
             * with it every later burst.
             */
            override fun run() {
                try {
                    Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, "MonitoringTask#run(): ")
                    restartAllMonitoring()
                    if (mLocalHandler != null) {
                        // The stop is timed from the end of this restart; for schedules set
                        // through setMonitoringSchedule the period is under half the interval, so
                        // the stop comes well before the next restart.
                        mLocalHandler!!.sendEmptyMessageDelayed(
                                EVENT_STOP_SCHEDULED_MONITORING,
                                mPeriod)
                    } else {
                        Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, ": LocalHandler is null")
                    }
                } catch (e: Exception) {
                    Utility.Debug.log(Utility.Debug.LogLevel.E, TAG, e.toString())
                }

            }
        }
    }

    private var mBeaconLocationListener: BeaconLocationListenerImpl? = null
    private var mBeaconLocationManager: BeaconLocationManager? = null
    /**
     * Keyed by the scan copy's identifier, the client's identifier plus "@" and its name's hash,
     * so one region asked for by two clients gives two commands; guarded by synchronizing on the
     * map itself.
     */
    private val mMonitoringRegions = HashMap<String, MonitoringCommand>()

    /**
     * One client's request for one region: reqRegion as the client sent it, region a copy with the
     * client suffix that the manager actually scans, plus the last known state and whether
     * monitoring was reported started.
     */
    private inner class MonitoringCommand internal constructor(var command: Int,
                                                               var reqRegion: BeaconRegion,
                                                               var receiverName: String) {

        var region: BeaconRegion? = null
        var state = BeaconRegion.RegionState.Unknown
        var started: Boolean = false

        init {
            // Example: identifier "room1" from client "A" gives "room1@65", as "A".hashCode() is
            // 65.
            region = copyRegionForScan(reqRegion, receiverName)
        }

        // Copies uuid, major, minor and all three notify flags, so the listener's checks on the
        // scanned copy follow the client's choices.
        fun copyRegionForScan(region: BeaconRegion, receiver: String): BeaconRegion {
            val result = BeaconRegion(region.uuid, region.major,
                    region.minor, scanIdentifier(region.identifier, receiver))
            result.setNotifyOnEntry(region.getNotifyOnEntry())
            result.setNotifyOnExit(region.getNotifyOnExit())
            result.setNotifyEntryStateOnDisplay(region.getNotifyEntryStateOnDisplay())
            return result
        }
    }

    /**
     * Everything callbackToClient needs for one report: the callback type code, the scanned
     * region, a state text for CALLBACK_MONITORING_STATE and an error code for
     * CALLBACK_MONITOR_ERROR.
     */
    private inner class CallbackInfo internal constructor(var type: Int, var region: BeaconRegion, var status: String?, var errorCode: Int)

    /**
     * Handler() binds to the looper of the thread that creates it, here onCreate's thread, so
     * client callbacks, restarts and scheduled stops all run there in posting order.
     */
    private inner class LocalHandler : Handler() {

        override fun handleMessage(message: Message) {
            when (message.what) {
                EVENT_CALLBACK_TO_CLIENT -> if (message.obj is CallbackInfo) {
                    callbackToClient(message.obj as CallbackInfo)
                }

                // The restart after an auto-stop runs only while no client is registered and
                // scheduling is off; with scheduling on, MonitoringTask restarts monitoring on its
                // own.
                EVENT_RESTART_AFTER_AUTOSTOP -> if (mBound <= 0 && !mIsEnabledScheduling) {
                    restartMonitoringAfterAutoStop()
                }

                EVENT_STOP_SCHEDULED_MONITORING -> {
                    stopAllMonitoring()
                }
            }
        }

        /**
         * Drops pending client callbacks and restarts but leaves any queued
         * EVENT_STOP_SCHEDULED_MONITORING in place.
         */
        fun removeAll() {
            mLocalHandler!!.removeMessages(EVENT_CALLBACK_TO_CLIENT)
            mLocalHandler!!.removeMessages(EVENT_RESTART_AFTER_AUTOSTOP)
        }
    }

    /**
     * One listener is shared with the manager until disposeManager clears both, after which the
     * next call makes a new one.
     */
    private fun getListener(): BeaconLocationListenerImpl {
        if (mBeaconLocationListener == null) {
            mBeaconLocationListener = BeaconLocationListenerImpl()
        }
        Utility.Debug.log(TAG, "getListener(): $mBeaconLocationListener")
        return mBeaconLocationListener as BeaconLocationListenerImpl
    }

    private fun restartMonitoringAfterAutoStop() {
        Utility.Debug.log(TAG, "restartMonitoringAfterAutoStop():")
        restartAllMonitoring()
    }

    /**
     * Accepts a schedule only when both values are positive and period * 2 < interval: interval 30
     * 000 with period 10 000 passes, while period 15 000 gives 30 000, not less, and is ignored
     * with the old schedule kept. Zero or negative values stop the scheduler and turn scheduling
     * off.
     */
    private fun setMonitoringSchedule(interval: Long, period: Long) {
        Utility.Debug.log(TAG, "setMonitoringSchedule(): モニタリングスケジューリング設定\n||\tinterval :\t$interval\n||\tperiod :\t$period")
        if (period > 0 && interval > 0) {
            // The interval between re-starting scans must be long enough compared to scan time.
            if (period * 2 < interval) {
                mSchedulingInterval = interval
                mSchedulingPeriod = period
                mIsEnabledScheduling = true
                startMonitoringScheduler()
            }
        } else {
            if (mMonitoringScheduler != null) {
                if (mMonitoringScheduler!!.isRunning()) {
                    stopMonitoringScheduler()
                }
            }

            mIsEnabledScheduling = false
        }
    }

    /**
     * Hands every start command's scan region to the manager again, building the manager if
     * needed; status-only commands are skipped and an empty map does nothing.
     */
    private fun restartAllMonitoring() {
        Utility.Debug.log(TAG, "-----------> restartAllMonitoring(): モニタリング [再起動]")
        synchronized(mMonitoringRegions) {
            if (mMonitoringRegions.size > 0) {
                val i = mMonitoringRegions.values.iterator()
                val mgr = setupManager()
                while (i.hasNext()) {
                    val cmd = i.next()
                    if (cmd.region != null && cmd.command == CMD_START_MONITOR) {
                        mgr.startMonitoringForRegion(cmd.region)
                    }
                }
            }
        }
    }

    /**
     * Runs from the handler when a burst's period ends; commands stay in the map, so the next
     * burst can start them again.
     */
    private fun stopAllMonitoring() {
        Utility.Debug.log(TAG, "-----------> stopAllMonitoring(): モニタリング [停止]")
        synchronized(mMonitoringRegions) {
            if (mMonitoringRegions.size > 0) {
                val i = mMonitoringRegions.values.iterator()
                val mgr = setupManager()
                while (i.hasNext()) {
                    val cmd = i.next()
                    if (cmd.region != null && cmd.command == CMD_START_MONITOR) {
                        mgr.stopMonitoringForRegion(cmd.region)
                    }
                }
            }
        }
    }

    /**
     * Built lazily so every path that needs scanning can call it; the listener is attached once,
     * when the manager is made.
     */
    private fun setupManager(): BeaconLocationManager {
        if (mBeaconLocationManager == null) {
            mBeaconLocationManager = BeaconLocationManager(this)
            mBeaconLocationManager!!.setListener(getListener())
        }

        return mBeaconLocationManager!!
    }

    /**
     * Tears the manager down: pending handler messages go, every ranged and monitored region is
     * stopped and taken out of the manager's sets through their iterators, and the listener is
     * detached. Commands in mMonitoringRegions are kept, so a later setupManager and restart can
     * resume them.
     */
    private fun disposeManager() {
        if (mLocalHandler != null) {
            mLocalHandler!!.removeAll()
        } else {
            Utility.Debug.log(TAG, ": LocalHandler is null")
        }

        if (mBeaconLocationManager != null) {
            Utility.Debug.log(TAG, "disposeManager(): 領域監視・測距 Manager [破棄]\n||\tマネージャ ID :\t" + mBeaconLocationManager)
            val mgr = mBeaconLocationManager
            var ranges = mgr!!.rangedRegions
            if (ranges.size > 0) {
                val ranging = ranges.iterator()
                while (ranging.hasNext()) {
                    val region = ranging.next()
                    mgr.stopRangingBeaconsInRegion(region)
                    ranging.remove()
                }
            }

            ranges = mgr.monitoredRegions
            if (ranges.size > 0) {
                val ranging = ranges.iterator()
                while (ranging.hasNext()) {
                    val region = ranging.next()
                    mgr.stopMonitoringForRegion(region)
                    ranging.remove()
                }
            }

            mgr.setListener(null)
            mBeaconLocationListener = null
            mBeaconLocationManager = null
        }
    }

    private fun isRunningMonitoringScheduler(): Boolean {
        if (mMonitoringScheduler != null && mMonitoringScheduler!!.isRunning()) {
            return true
        }
        return false
    }

    /**
     * Starts bursts only when scheduling is on and some command exists; an existing scheduler
     * first gets the current interval and period, which also revives one that stop() cleared.
     */
    private fun startMonitoringScheduler() {
        if (mIsEnabledScheduling && mMonitoringRegions.size > 0) {
            Utility.Debug.log(TAG, "startMonitoringScheduler(): モニタリングスケジューラ [開始]")
            var scheduler = mMonitoringScheduler
            if (scheduler == null) {
                scheduler = MonitoringScheduler(mSchedulingInterval, mSchedulingPeriod)
                mMonitoringScheduler = scheduler
            } else {
                scheduler.reschedule(mSchedulingInterval, mSchedulingPeriod)
            }
            scheduler.start()
        } else {
            Utility.Debug.log(TAG, "startMonitoringScheduler(): ignored [失敗]")
            forceStartMonitoringScheduler()
        }
    }

    /**
     * Builds the manager, calls Utility.Service.startBeaconMonitoring with this service's own stub
     * and BeaconMonitoringBroadcastReceiver's simple name, then starts the scheduler when needed.
     */
    private fun forceStartMonitoringScheduler() {
        Utility.Debug.log(TAG, "forceStartMonitoringScheduler()")
        setupManager()
        Utility.Service.startBeaconMonitoring(mBeaconMonitoringServiceIf,
                null,
                BeaconMonitoringBroadcastReceiver::class.java.simpleName)

        // Starting is skipped while the scheduler runs, so calls from every routine tick do not
        // reset its timer, and while scheduling is off, which startMonitoringScheduler would hand
        // back here.
        if (mIsEnabledScheduling && !isRunningMonitoringScheduler()) {
            startMonitoringScheduler()
        }
    }

    /**
     * Stops the scheduler's timer, if one was made, while keeping the object for reuse.
     */
    private fun stopMonitoringScheduler() {
        Utility.Debug.log(TAG, "stopMonitoringScheduler(): モニタリングスケジューラ [終了]")
        if (mMonitoringScheduler != null) {
            mMonitoringScheduler!!.stop()
        }
        // A stop that the last run queued would otherwise end monitoring with nothing to restart it.
        mLocalHandler?.removeMessages(EVENT_STOP_SCHEDULED_MONITORING)
    }

    /**
     * Adds or replaces the client's command: a status-only command under the same key becomes a
     * start command, while an existing start command is kept. Monitoring is then started on the
     * stored scan copy in every case.
     */
    private fun startMonitor(region: BeaconRegion, clientName: String) {
        var cmd = synchronized(mMonitoringRegions) {
            var cmd = getMonitoringCommandOfClientRegion(region, clientName)
            if (cmd == null || cmd.command != CMD_START_MONITOR) {
                cmd = MonitoringCommand(CMD_START_MONITOR, region, clientName)
                mMonitoringRegions[cmd.region!!.identifier] = cmd
            }
            cmd
        }

        if (cmd != null) {
            val mgr = setupManager()
            mgr.startMonitoringForRegion(cmd.region)
        }
    }

    /**
     * Only a start command is taken out of the map; a status-only command found under the key
     * stays. The manager is told to stop the scan copy whenever a command was found.
     */
    private fun stopMonitor(region: BeaconRegion, clientName: String) {
        val cmd = synchronized(mMonitoringRegions) {
            var cmd = getMonitoringCommandOfClientRegion(region, clientName)
            if (cmd != null && cmd.command == CMD_START_MONITOR) {
                cmd = mMonitoringRegions.remove(cmd.region!!.identifier)
            }
            cmd
        }

        if (cmd != null) {
            val mgr = setupManager()
            mgr.stopMonitoringForRegion(cmd.region)
        }
    }

    /**
     * Called by isStartedRegionStateOfRegion on each state report; stopRange ends it again once
     * beacons are found.
     */
    private fun startRange(region: BeaconRegion) {
        val mgr = setupManager()
        mgr.startRangingBeaconsInRegion(region)
    }

    private fun stopRange(region: BeaconRegion){
        val mgr = setupManager()
        mgr.stopRangingBeaconsInRegion(region)
    }

    /**
     * A status request adds a command only when the client has none for the region, so an existing
     * start command is left as it is.
     */
    private fun getRegionStatus(region: BeaconRegion, clientName: String) {
        var cmd = synchronized(mMonitoringRegions) {
            var cmd = getMonitoringCommandOfClientRegion(region, clientName)
            if (cmd == null) {
                cmd = MonitoringCommand(CMD_GET_RANGE_STATUS, region, clientName)
                mMonitoringRegions[cmd.region!!.identifier] = cmd
            }
            cmd
        }

        if (cmd != null) {
            val mgr = setupManager()
            // The state request uses the suffixed copy stored in the command, under which the
            // answer finds its command again.
            mgr.requestStateForRegion(cmd.region)
        }
    }

    /**
     * A client's region is stored under the identifier of its copy for scanning (see
     * MonitoringCommand.copyRegionForScan).
     */
    private fun getMonitoringCommandOfClientRegion(region: BeaconRegion, clientName: String): MonitoringCommand? {
        synchronized(mMonitoringRegions) {
            return mMonitoringRegions[scanIdentifier(region.identifier, clientName)]
        }
    }

    /**
     * Takes a scan copy as the manager reports it, whose identifier is already the map key, unlike
     * getMonitoringCommandOfClientRegion, which adds the suffix first.
     */
    private fun getMonitoringCommandOfRegion(region: BeaconRegion): MonitoringCommand? {
        synchronized(mMonitoringRegions) {
            return mMonitoringRegions[region.identifier]
        }
    }

    /**
     * Records a reported state and tells the caller whether to notify. Any report for a known
     * command clears started; a repeated state returns false. With scheduling on, Inside to
     * Outside sends the exit here and returns false, so the listener stays silent; other changes
     * return true. Example: scheduling off, Inside then Outside returns true and notifyExitRegion
     * notifies.
     */
    private fun setRegionStateOfRegion(region: BeaconRegion, state: BeaconRegion.RegionState): Boolean {
        synchronized(mMonitoringRegions) {
            val cmd = getMonitoringCommandOfRegion(region)
            if (cmd != null) {
                cmd.started = false
                if (cmd.state == state) {
                    return false
                }

                // true when the caller should notify enter/exit
                var stateChanged = false
                if (mIsEnabledScheduling &&
                        cmd.state == BeaconRegion.RegionState.Inside && state == BeaconRegion.RegionState.Outside) {
                    Utility.Debug.log(TAG, "setRegionStateOfRegion(): offloading notifyExitRegion")
                    if (region.getNotifyOnExit()) {
                        val reqRegion = cmd.reqRegion
                        callbackMonitoringExit(region)
                        BeaconMonitoringBroadcastReceiver
                                .addNotification(this, cmd.receiverName,
                                        BeaconMonitoringBroadcastReceiver.NotificationType.EXITED,
                                        reqRegion)
                    }
                } else {
                    stateChanged = true
                }
                cmd.state = state
                mMonitoringRegions.put(region.getIdentifier(), cmd)
                // With scheduling on the widget is updated here; with it off, callbackToClient
                // does it instead.
                if (mIsEnabledScheduling) {
                    BeaconMonitoringBroadcastReceiver.sendUpdateWidget(this, cmd.receiverName, CALLBACK_MONITORING_STATE, cmd.reqRegion, state, 0)
                }
                return stateChanged
            }
        }
        return false
    }

    /**
     * Returns started as it stands before setRegionStateOfRegion clears it, and also starts
     * ranging the region on each state report so captured beacons are refreshed.
     */
    private fun isStartedRegionStateOfRegion(region: BeaconRegion): Boolean {
        synchronized(mMonitoringRegions) {
            val cmd = getMonitoringCommandOfRegion(region)
                    ?: return false
            startRange(region)
            return cmd.started
        }
    }

    /**
     * Marks that monitoring was reported started; notifyDeterminedStateForRegion reads this before
     * setRegionStateOfRegion clears it again.
     */
    private fun setRegionStateOfRegionAsStarted(region: BeaconRegion): Boolean {
        synchronized(mMonitoringRegions) {
            val cmd = getMonitoringCommandOfRegion(region)
                    ?: return false
            cmd.started = true
            mMonitoringRegions.put(region.getIdentifier(), cmd)
        }
        return true
    }

    /**
     * Runs on the handler thread. Delivers one report to the callback list of the client that owns
     * the region, if that client is registered, then updates the widget when scheduling is off.
     */
    private fun callbackToClient(info: CallbackInfo?) {
        if (info == null) {
            return
        }

        val type: Int = info.type
        val region: BeaconRegion = info.region
        val status: String? = info.status
        val errCode: Int = info.errorCode

        // A region that its client stopped while the message was queued has no command left, and
        // its report is dropped.
        val cmd = getMonitoringCommandOfRegion(region)
                ?: return
        val receiverName = cmd.receiverName
        val reqRegion = cmd.reqRegion
        // Commands are created only from the binder methods, whose regions are ComPusBeaconRegion,
        // so this cast holds for every stored reqRegion.
        val clientRegion = reqRegion as ComPusBeaconRegion

        synchronized(mCallbacks) {
            // Iterating a synchronizedMap's keys needs the explicit lock on mCallbacks held here.
            for (name in mCallbacks.keys) {
                if (name != receiverName) {
                    // callback only to the client the region belongs to.
                    continue
                }

                val callbacks = getCallback(name)
                if (callbacks.registeredCallbackCount > 0) {
                    callbacks.beginBroadcast()
                    try {
                        // Only index 0 is called, as registerCallback puts exactly one callback in
                        // each client's list. A throwing callback is logged, and finishBroadcast
                        // runs regardless so the list can be broadcast again.
                        val callback = callbacks.getBroadcastItem(0)
                        if (callback != null) {
                            when (type) {
                                CALLBACK_MONITOR_STARTED -> callback.notifyStartedMonitoring(clientRegion)
                                CALLBACK_MONITOR_ENTER -> callback.notifyEnterRegion(clientRegion)
                                CALLBACK_MONITOR_EXIT -> callback.notifyExitRegion(clientRegion)
                                CALLBACK_MONITOR_ERROR -> callback.notifyError(clientRegion, errCode)
                                CALLBACK_MONITORING_STATE -> callback.notifyDeterminedState(clientRegion, status)
                            }
                        }
                    } catch (e: Exception) {
                        Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, "***** WARNING ***** :callbackToClient(): $e")
                    } finally {
                        callbacks.finishBroadcast()
                    }
                }
            }
        }

        // update widget
        if (!mIsEnabledScheduling) {
            // Widget state comes from the status text; types other than CALLBACK_MONITORING_STATE
            // carry a null status and give Unknown.
            var state = BeaconRegion.RegionState.Unknown
            if (status != null) {
                if ("Inside" == status) {
                    state = BeaconRegion.RegionState.Inside
                } else if ("Outside" == status) {
                    state = BeaconRegion.RegionState.Outside
                }
            }
            BeaconMonitoringBroadcastReceiver.sendUpdateWidget(this, receiverName, type, reqRegion, state, errCode)
        }
    }

    /**
     * These helpers post a CallbackInfo so delivery leaves the caller's thread; with no handler,
     * as after onDestroy, the report is dropped.
     */
    private fun callbackMonitoringStarted(region: BeaconRegion) {
        val handler = mLocalHandler
        if (handler != null) {
            val message = Message.obtain(handler, EVENT_CALLBACK_TO_CLIENT, CallbackInfo(CALLBACK_MONITOR_STARTED, region, null, 0))
            handler.sendMessage(message)
        }
    }

    private fun callbackMonitoringEnter(region: BeaconRegion) {
        val handler = mLocalHandler
        if (handler != null) {
            val message = Message.obtain(handler, EVENT_CALLBACK_TO_CLIENT, CallbackInfo(CALLBACK_MONITOR_ENTER, region, null, 0))
            handler.sendMessage(message)
        }
    }

    private fun callbackMonitoringExit(region: BeaconRegion) {
        val handler = mLocalHandler
        if (handler != null) {
            val message = Message.obtain(handler, EVENT_CALLBACK_TO_CLIENT, CallbackInfo(CALLBACK_MONITOR_EXIT, region, null, 0))
            handler.sendMessage(message)
        }
    }

    private fun callbackMonitoringError(region: BeaconRegion, errCode: Int) {
        val handler = mLocalHandler
        if (handler != null) {
            val message = Message.obtain(handler, EVENT_CALLBACK_TO_CLIENT, CallbackInfo(CALLBACK_MONITOR_ERROR, region, null, errCode))
            handler.sendMessage(message)
        }
    }

    private fun callbackMonitoringState(region: BeaconRegion, status: String?) {
        val handler = mLocalHandler
        if (handler != null) {
            val message = Message.obtain(handler, EVENT_CALLBACK_TO_CLIENT, CallbackInfo(CALLBACK_MONITORING_STATE, region, status, 0))
            handler.sendMessage(message)
        }
    }

    private inner class BeaconLocationListenerImpl : BeaconLocationListener {

        /**
         * The client callback and ENTERED notice follow only when setRegionStateOfRegion reports a
         * change and the region asks for entry notices; a repeated Inside stays silent.
         */
        override fun notifyEnterRegion(mgr: BeaconLocationManager, region: BeaconRegion) {
            Utility.Debug.log(TAG, "BeaconLocationListenerImpl.notifyEnterRegion(${region.identifier}):")
            if (setRegionStateOfRegion(region, BeaconRegion.RegionState.Inside)) {
                if (region.getNotifyOnEntry()) {
                    callbackMonitoringEnter(region)
                    val cmd = getMonitoringCommandOfRegion(region)
                    if (cmd == null) {
                        Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, "BeaconLocationListenerImpl.notifyEnterRegion(${region.identifier}): region's command not found.")
                    } else {
                        BeaconMonitoringBroadcastReceiver.addNotification(this@ComPusMonitoringService,
                                cmd.receiverName, BeaconMonitoringBroadcastReceiver.NotificationType.ENTERED, cmd.reqRegion
                        )
                    }
                }
            }
        }

        override fun notifyExitRegion(mgr: BeaconLocationManager, region: BeaconRegion) {
            Utility.Debug.log(TAG, "BeaconLocationListenerImpl.notifyExitRegion(${region.identifier}):")
            // With scheduling on, an Inside to Outside change was already notified inside
            // setRegionStateOfRegion, which returns false here so the exit is not sent twice.
            if (setRegionStateOfRegion(region, BeaconRegion.RegionState.Outside)) {
                if (region.getNotifyOnExit()) {
                    callbackMonitoringExit(region)
                    val cmd = getMonitoringCommandOfRegion(region)
                    if (cmd == null) {
                        Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, "BeaconLocationListenerImpl.notifyExitRegion(${region.identifier}): region's command not found.")
                    } else {
                        BeaconMonitoringBroadcastReceiver.addNotification(this@ComPusMonitoringService,
                                cmd.receiverName, BeaconMonitoringBroadcastReceiver.NotificationType.EXITED, cmd.reqRegion
                        )
                    }
                }
            }
        }

        /**
         * The state is reset to Unknown and the result ignored; the error goes out whenever the
         * region has either notify flag, even for repeated failures.
         */
        override fun failedMonitoringForRegion(mgr: BeaconLocationManager, region: BeaconRegion, error: BeaconLocationManager.Error) {
            Utility.Debug.log(TAG, "BeaconLocationListenerImpl.failedMonitoringForRegion(" + region.getIdentifier() + "): " + error)
            setRegionStateOfRegion(region, BeaconRegion.RegionState.Unknown)
            if (region.getNotifyOnEntry() || region.getNotifyOnExit()) {
                val errCode = error.errorCode
                callbackMonitoringError(region, errCode)
                val cmd = getMonitoringCommandOfRegion(region)
                if (cmd == null) {
                    Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, "BeaconLocationListenerImpl.failedMonitoringForRegion(" + region.getIdentifier() + "): region's command not found.")
                } else {
                    BeaconMonitoringBroadcastReceiver.addErrorNotification(this@ComPusMonitoringService,
                            cmd.receiverName, errCode, cmd.reqRegion
                    )
                }
            }

            // For error code -3 with no clients, a restart is queued after 200 ms; removing an
            // earlier one first means several failures in a row cause a single restart.
            if (error.errorCode == -3 && mBound <= 0) {
                if (mLocalHandler != null) {
                    mLocalHandler!!.removeMessages(EVENT_RESTART_AFTER_AUTOSTOP)
                    mLocalHandler!!.sendEmptyMessageDelayed(EVENT_RESTART_AFTER_AUTOSTOP, 200)
                } else {
                    Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, ": LocalHandler is null")
                }
            }
        }

        /**
         * The callback is only queued here while started is set at once, so started is already
         * true when the handler delivers the report.
         */
        override fun notifyStartedMonitoringForRegion(mgr: BeaconLocationManager, region: BeaconRegion) {
            callbackMonitoringStarted(region)
            setRegionStateOfRegionAsStarted(region)
        }

        override fun notifyRangeBeaconsInRegion(mgr: BeaconLocationManager, beacons: ArrayList<Beacon>?, region: BeaconRegion) {
            if (Utility.Debug.DEBUG) {
                Utility.Debug.log(TAG, "BeaconLocationListenerImpl.notifyRangeBeaconsInRegion()\n" +
                        "||\t#ofBeacons :\t" + beacons?.size + "\n" +
                        "||\tRegion :\t" + region)
                for (beacon in beacons.orEmpty()) {
                    Utility.Debug.log(TAG, "\n||||\tUUID :\t" + beacon.getUuid() + " : " + beacon.getMajor() + "\n" +
                            "||||\tRSSI :\t" + beacon.getRssi())
                }
            }
            // A non-empty result goes to the captured beacons and ends ranging for the region
            // until the next state report starts it again; empty or null results leave ranging
            // running.
            if (beacons != null && beacons.size > 0) {
                updateCapturedBeaconList(beacons)
                stopRange(region)
            }
        }

        override fun failedRangingBeaconsInRegion(mgr: BeaconLocationManager, region: BeaconRegion, error: BeaconLocationManager.Error) {
            Utility.Debug.log(TAG, "BeaconLocationListenerImpl.failedRangingBeaconsInRegion(" + region.identifier + "): $error")
        }

        /**
         * Order matters: the state callback is queued, then started is read and ranging begun, and
         * only then does setRegionStateOfRegion clear started and store the state.
         */
        override fun notifyDeterminedStateForRegion(mgr: BeaconLocationManager, state: BeaconRegion.RegionState, region: BeaconRegion) {
            callbackMonitoringState(region, state.toString())
            val isStarted = isStartedRegionStateOfRegion(region)
            val isStateChanged = setRegionStateOfRegion(region, state)

            if (region.getNotifyEntryStateOnDisplay()) {
                // A notice is added when no start was recorded or the state changed, and Unknown
                // gives NotificationType.UNKNOWN.
                if (!isStarted || isStateChanged) {
                    var type = BeaconMonitoringBroadcastReceiver.NotificationType.UNKNOWN
                    when (state) {
                        BeaconRegion.RegionState.Inside -> type = BeaconMonitoringBroadcastReceiver.NotificationType.ENTERED
                        BeaconRegion.RegionState.Outside -> type = BeaconMonitoringBroadcastReceiver.NotificationType.EXITED
                        BeaconRegion.RegionState.Unknown -> {
                        }
                    }

                    val cmd = getMonitoringCommandOfRegion(region)
                    if (cmd == null) {
                        Utility.Debug.log(Utility.Debug.LogLevel.W, TAG, "BeaconLocationListenerImpl.notifyDeterminedStateForRegion(" + region.getIdentifier() + "): region's command not found.")
                    } else {
                        BeaconMonitoringBroadcastReceiver.addNotification(this@ComPusMonitoringService,
                                cmd.receiverName, type, cmd.reqRegion
                        )
                    }
                }
            }
        }
    }

    /**
     * The only caller passes a name taken from mCallbacks' keys while holding its lock, so the
     * entry exists.
     */
    private fun getCallback(clientName: String): RemoteCallbackList<IComPusMonitoringServiceCallback> {
        synchronized(mCallbacks) {
            return mCallbacks[clientName]!!
        }
    }

    /**
     * Registering a name again replaces its earlier list with a new list holding just this
     * callback; an empty or null name, or a null callback, changes nothing.
     */
    private fun registerCallback(clientName: String?, callback: IComPusMonitoringServiceCallback?) {
        if (clientName != null && clientName.length > 0 && callback != null) {
            val callbacks = RemoteCallbackList<IComPusMonitoringServiceCallback>()
            callbacks.register(callback)
            synchronized(mCallbacks) {
                mCallbacks[clientName] = callbacks
                mBound = mCallbacks.size
            }
        }
        Utility.Debug.log(TAG, "registerCallback():\n||\tclientName :\t$clientName\n||\tcallback :\t$callback\n||\tmBound :\t$mBound")
    }

    /**
     * mBound is read before removal: when it drops from positive to zero, startMonitoringScheduler
     * resumes scheduled scanning.
     */
    private fun unregisterCallback(clientName: String?) {
        var stopScheduling = false
        if (clientName != null && clientName.length > 0) {
            synchronized(mCallbacks) {
                if (mBound > 0) {
                    stopScheduling = true
                }

                val callbacks = mCallbacks.remove(clientName)
                callbacks?.kill()

                // Recomputed from the map, so an unknown name leaves the count unchanged.
                mBound = mCallbacks.size
                if (stopScheduling && mBound <= 0) {
                    // unregistered last one
                    startMonitoringScheduler()
                }
            }
        }
        Utility.Debug.log(TAG, "unregisterCallback($clientName): mBound: $mBound")
    }

    /*************************
     * Beacon Ranging
     *************************/
    private fun updateCapturedBeaconList(beaconList: ArrayList<Beacon>) {
        Utility.Debug.log(TAG, "updateCapturedBeaconList: $beaconList")
        // Each ranging result is passed to CapturedBeacons.updateBeacons with the current time in
        // milliseconds.
        capturedBeacons.updateBeacons(System.currentTimeMillis(), beaconList)
    }
}
