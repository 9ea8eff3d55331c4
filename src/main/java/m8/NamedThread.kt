package m8

/**
 * A Thread that runs target under the given name.
 */
class NamedThread(target: Runnable, name: String) : Thread(target, name)
