/*
 * Wraps a MessangerAC as a three-argument function whose invoke forwards name, path and type to
 * fileUploaded, asserting that each is non-null.
 */
package iq.alkafeel.shamsalghary.communication

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

private class FileUploadedRef(obj: Any) : FunctionReferenceImpl(3, obj, MessangerAC::class.java, "fileUploaded", "fileUploaded(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 0), Function3<String?, String?, String?, Any?> {
    override fun invoke(name: String?, path: String?, type: String?) {
        (this.receiver as MessangerAC).fileUploaded(name!!, path!!, type!!)
    }

}
