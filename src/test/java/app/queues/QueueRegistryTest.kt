/*
 * Checks that QueueRegistry is one shared instance that returns the same queue for a repeated name
 * and a different queue for another name.
 */
package app.queues

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class QueueRegistryTest {
    @Test
    fun handsOneQueuePerName() {
        val registry = QueueRegistry.getInstance()
        val download = registry.getQueue("download")
        assertSame(registry, QueueRegistry.getInstance())
        assertSame(download, registry.getQueue("download"))
        assertNotSame(download, registry.getQueue("upload"))
    }
}
