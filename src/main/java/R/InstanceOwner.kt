package R

/**
 * Owner of the defaultInstance extension.
 */
object InstanceOwner
