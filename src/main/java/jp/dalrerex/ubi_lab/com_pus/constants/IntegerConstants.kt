package jp.dalrerex.ubi_lab.com_pus.constants

/**
 * A constants class for integer variables
 */
object IntegerConstants {
    //QR
    const val FRAGMENT_ID_QR = 10000

    //fixed IDs for NotificationManager
    const val NOTIFICATION_ID_BEACON_BACKGROUND_MONITORING = 50000

    //Beacon monitoring
    const val BEACON_MONITORING_SCHEDULING_PERIOD = 4000
    const val BEACON_MONITORING_SCHEDULING_INTERVAL = 10000
    const val BEACON_CAPTURING_STATUS_TIME_LIMIT = 10000
}
