/*
 * Gives every InstanceOwner a defaultInstance property that calls SharedInstance.getInstance() on
 * each read.
 */
package R

import app.shared.SharedInstance

val InstanceOwner.defaultInstance: SharedInstance
    get() = SharedInstance.getInstance()
