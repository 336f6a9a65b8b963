/*
 * Runs a set of small library calls inside one Robolectric test and prints each result. A bare
 * Activity is built and set up first, because several calls need a Context, and every later step
 * shares it. Each input comes from a system property, or from a default when the property is
 * missing or empty. The push-service check sees the TimerService entry only because the package
 * info is patched just before it runs. Nothing is asserted, and only two steps catch exceptions,
 * so any other exception ends the run.
 */
package examples

import android.Manifest
import android.app.Activity
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import app.camera.CameraFragmentArgs
import app.camera.ImageSettings
import app.error.CodedException
import app.ids.ResourceIds
import app.styling.BoundedQueue
import app.styling.GpsFormatter
import app.styling.StorageConstants
import camera.provider.ComponentMarker
import camera.provider.ComponentProvider
import camera.provider.EnabledComponent
import camera.provider.ExtraComponent
import client.ClientConfig
import com.google.gson.Gson
import com.webengage.sdk.android.PushUtils
import com.webengage.sdk.android.actions.database.DataHolder
import com.webengage.sdk.android.actions.render.PushNotificationData
import features.config.FeatureConfigResponse
import ipc.auth.CredentialsClient
import ipc.auth.TokenGenerator
import notification.sidechannel.NotificationSideChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import random.source.ThreadLocalRandomSource
import util.holder.FrameValues
import util.holder.ValueHolder

/**
 * A host app's use of the small library classes: each call takes its input from a system property
 * and the example prints what it returned.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {

    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /**
     * bundleOf stores these keys with putInt. A non-numeric value throws NumberFormatException
     * from toInt.
     */
    private val intKeys = setOf("cameraSide", "detectionNumber")
    /**
     * bundleOf stores these keys with putBoolean. String.toBoolean is true only for a
     * case-insensitive "true", so any other text becomes false instead of failing.
     */
    private val booleanKeys = setOf("liveness", "isSelfie", "isbackRequired", "isRetake", "isFaceDetection")

    /** "key=value;key=value": ints and booleans by key, subActionDescriptionList split on '|'. */
    private fun bundleOf(spec: String) = Bundle().apply {
        // Segments without '=' are dropped, so empty segments and stray text add nothing. For
        // example, "a=1;;b" stores only a.
        spec.split(';').filter { it.contains('=') }.forEach {
            // limit = 2 splits only at the first '=', so a value may itself contain '='. For
            // example, "k=x=y" stores "x=y" under k. A repeated key overwrites the earlier entry
            // in the Bundle.
            val (key, value) = it.split('=', limit = 2)
            when (key) {
                in intKeys -> putInt(key, value.toInt())
                in booleanKeys -> putBoolean(key, value.toBoolean())
                "subActionDescriptionList" -> putStringArray(key, value.split('|').toTypedArray())
                else -> putString(key, value)
            }
        }
    }

    @Test
    fun run() {
        // setup() drives the activity through create, start and resume. It then serves as the
        // Context for the push checks and the package-manager shadow below.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // A non-numeric coordinate throws here and ends the run, because no try surrounds this
        // step.
        val coordinate = prop("coordinate", "12.5").toDouble()
        println("GpsFormatter.formatGpsRational($coordinate) = ${GpsFormatter.formatGpsRational(coordinate)}")
        println("GpsFormatter.latitudeRef($coordinate) = ${GpsFormatter.latitudeRef(coordinate)}")

        val json = prop("json", """{"campaign":"spring","count":3}""")
        println("PushUtils.prepareMap($json) = ${PushUtils.prepareMap(json)}")
        // The offset is stored on DataHolder before getTimeZone runs, so that call already sees
        // it. It is parsed as a Long, so a fractional value fails here.
        DataHolder.get().setAccountTimeZoneOffset(prop("offset", "19800").toLong())
        val zone = prop("timeZone", "ACCOUNT")
        // ?.id prints null instead of throwing when getTimeZone returns no zone.
        println("PushUtils.getTimeZone($zone) = ${PushUtils.getTimeZone(PushNotificationData(zone))?.id}")
        println("PushUtils.checkForPushOptIn = ${PushUtils.checkForPushOptIn(activity)}")
        // The host app's manifest declares the push SDK's TimerService with a foreground service type.
        val packageInfo = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // Assigning a new array replaces every service already in the package info, so
        // TimerService becomes the only entry the check below can find.
        packageInfo.services = arrayOf(ServiceInfo().apply {
            name = "com.webengage.sdk.android.actions.render.TimerService"
            packageName = activity.packageName
            applicationInfo = packageInfo.applicationInfo
            // The foreground service type is written by reflection into the mForegroundServiceType
            // field. An unparsable property fails in toInt before the field is touched.
            ReflectionHelpers.setField(this, "mForegroundServiceType", prop("foregroundServiceType", "1").toInt())
        })
        // Any value other than "true" leaves FOREGROUND_SERVICE_DATA_SYNC ungranted. The check
        // below then runs with the declared type but without that permission.
        if (prop("grantServicePermission", "true").toBoolean()) {
            shadowOf(activity.application).grantPermissions(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
        }
        println("PushUtils.isForegroundServiceTypeAdded = ${PushUtils.isForegroundServiceTypeAdded(activity)}")

        // The default spec fills every key bundleOf knows. subActionDescriptionList becomes the
        // two-element array [Blink, Smile].
        val argsSpec = prop("cameraArgs", "title=Selfie;description=Look at the camera;cameraSide=1;detectionNumber=2;liveness=true;" +
            "isSelfie=true;isbackRequired=false;isRetake=false;isFaceDetection=true;preFaceDetectMessageOne=Hold still;" +
            "preFaceDetectMessageTwo=Smile;subActionDescriptionList=Blink|Smile")
        try {
            // bundleOf is evaluated inside the try, so a NumberFormatException from a bad int
            // value is caught here too, because it is a subclass of IllegalArgumentException.
            println("CameraFragmentArgs.fromBundle = ${CameraFragmentArgs.fromBundle(bundleOf(argsSpec))}")
        } catch (e: IllegalArgumentException) {
            println("CameraFragmentArgs.fromBundle failed: ${e.message}")
        }

        // The default capacity of 3 is smaller than the five default items a to e. The printout
        // shows what BoundedQueue keeps once items are added past its capacity.
        val queue = BoundedQueue<String>(prop("queueCapacity", "3").toInt())
        prop("queue", "a,b,c,d,e").split(',').forEach { queue.add(it) }
        println("BoundedQueue after adding = $queue")

        // Prints the simple class name of the instance returned, or null when get returns nothing.
        println("ComponentProvider.get(EnabledComponent) = ${ComponentProvider.get(EnabledComponent::class.java)?.javaClass?.simpleName}")
        println("ComponentProvider.get(ComponentMarker) = ${ComponentProvider.get(ComponentMarker::class.java)?.javaClass?.simpleName}")
        println("ComponentProvider.get(ExtraComponent) = ${ComponentProvider.get(ExtraComponent::class.java)}")

        // resolve computes position * delta + offset. delta!! throws if the frame values reach
        // resolve without a delta.
        val holder = object : ValueHolder<Float>() {
            override fun resolve(evaluator: FrameValues<Float>) = evaluator.position * evaluator.delta!! + evaluator.offset
        }
        // The label assumes 0.5, 10 and 1 land in position, delta and offset. In that case the
        // resolve above yields 0.5 * 10 + 1 = 6.0.
        println("ValueHolder.compute(0.5, delta 10, offset 1) = ${holder.compute(0.5f, 0f, 10f, 0f, 0f, 0f, 1f)}")
        // This holder is built with a fixed value and does not override resolve. Its type argument
        // is String, which is why two of compute's arguments are empty strings.
        println("ValueHolder(\"fixed\").compute = ${ValueHolder("fixed").compute(0f, 0f, "", "", 0f, 0f, 0f)}")

        val features = prop("features", """{"features":[{"name":"okyc","enabled":true},{"name":"video","enabled":false}]}""")
        // Gson maps the JSON onto FeatureConfigResponse by field name. The printed text comes from
        // that class's toString.
        println("FeatureConfigResponse = ${Gson().fromJson(features, FeatureConfigResponse::class.java)}")

        val settings = ImageSettings.Builder().setWidth(640).setHeight(480).setRotation(90).build()
        println("ImageSettings = ${settings.width}x${settings.height} rotated ${settings.rotation}")
        // The builder gets a width but no height. Only NullPointerException is caught, so any
        // other exception from build ends the run.
        try {
            ImageSettings.Builder().setWidth(640).build()
        } catch (e: NullPointerException) {
            println("ImageSettings without height: ${e.javaClass.simpleName}")
        }
        // A non-integer code property fails in toInt, and that failure is not caught.
        println("CodedException.getCode = ${CodedException(prop("code", "42").toInt(), RuntimeException("cause")).code}")
        println("ResourceIds.resourceId = ${ResourceIds.resourceId}")
        println("StorageConstants.liveDirectory = ${StorageConstants.liveDirectory}")
        println("ThreadLocalRandomSource.random.nextInt(100) = ${ThreadLocalRandomSource().random.nextInt(100)}")
        println("TokenGenerator.generateToken = ${TokenGenerator.generateToken()}")

        // The two lambdas are the connect and failure callbacks. The connect callback reads
        // "session_id" from the Bundle it is handed.
        val client = CredentialsClient(activity, Looper.getMainLooper(), ClientConfig("user@example.org"), null,
            { hint -> println("CredentialsClient connected, session id sent: ${hint.getString("session_id")}") },
            { reason -> println("CredentialsClient failed: $reason") })
        // A plain local Binder is handed over as the bound service's binder.
        client.onServiceBound(Binder())
        // Both values are read after onServiceBound, so they reflect whatever that call set up.
        println("CredentialsClient service = ${client.service?.javaClass?.simpleName}, min APK ${client.minApkVersion}")

        // The receiving side of the notification side channel, reached through a binder.
        val receiver = object : Binder() {
            // The parcel is read in the order the proxy wrote it: the interface token, then the
            // package name. For any code other than 3, an int id and a string tag follow.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // enforceInterface throws SecurityException when the parcel's token is not
                // DESCRIPTOR, so only calls written through this interface get past it.
                data.enforceInterface(NotificationSideChannel.DESCRIPTOR)
                println("NotificationSideChannel received code $code for ${data.readString()}" + if (code != 3) ", id ${data.readInt()}, tag ${data.readString()}" else "")
                // Returning true reports the transaction as handled to the calling proxy.
                return true
            }
        }
        // The bare Binder has no local interface attached, so asInterface wraps it in a proxy, and
        // each call below arrives at onTransact.
        val channel = NotificationSideChannel.Stub.asInterface(receiver as IBinder)
        // The proxy writes the package, the id 7 and the tag "otp", matching the read order in
        // onTransact.
        channel.cancel(activity.packageName, 7, "otp")
        channel.cancelAll(activity.packageName)
    }
}
