/*
 * Keeps the delivery demo state in memory as a StateFlow and mirrors each change to a JSON file
 * written through AtomicFile. Every public operation switches to the IO dispatcher, takes one
 * mutex, derives a new state from the current value, writes it, and publishes it only if the write
 * returns normally. Call load first: until then observers see an empty DemoState, and commands
 * would act on it.
 */
package com.example.localdelivery.data

import android.content.Context
import android.util.AtomicFile
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.DemoSeed
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.OrderEngine
import com.example.localdelivery.domain.Outcome
import com.example.localdelivery.domain.PartnerApplication
import com.example.localdelivery.domain.StateCodec
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalRepository(context: Context) : DeliveryRepository {
    /**
     * AtomicFile moves the old file to a ".bak" copy while writing, and openRead restores that
     * copy if it exists, so load treats either file as saved data.
     */
    private val file = AtomicFile(File(context.filesDir, "local-demo-v1.json"))
    /**
     * Serializes each read-modify-write so two concurrent calls cannot both start from the same
     * value and lose one update.
     */
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(DemoState())
    override val state: StateFlow<DemoState> = mutable

    override suspend fun load() = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Seed demo data when neither the file nor its backup exists yet
            val current = if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
                file.openRead().use { StateCodec.decode(it.readBytes().toString(Charsets.UTF_8)) }
            } else DemoSeed.create(System.currentTimeMillis()).also { write(it) }
            val expired = OrderEngine.expire(current, System.currentTimeMillis())
            // Data-class equality skips rewriting the file when no order expired.
            if (expired != current) write(expired)
            mutable.value = expired
        }
    }
    override suspend fun execute(actor: Actor, command: Command): Outcome = withContext(Dispatchers.IO) {
        mutex.withLock {
            val now = System.currentTimeMillis()
            // OrderEngine gets the state and the clock; the repository writes whatever state the
            // outcome carries, even if it is unchanged.
            val outcome = OrderEngine.execute(mutable.value, actor, command, now)
            write(outcome.state)
            mutable.value = outcome.state
            outcome
        }
    }
    override suspend fun refresh() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val expired = OrderEngine.expire(mutable.value, System.currentTimeMillis())
            if (expired != mutable.value) { write(expired); mutable.value = expired }
        }
    }

    override suspend fun saveDraft(draft: OrderDraft) = withContext(Dispatchers.IO) { mutex.withLock { val value = mutable.value.copy(draft = draft); write(value); mutable.value = value } }

    override suspend fun markRead(recipient: String) = withContext(Dispatchers.IO) { mutex.withLock { val value = mutable.value.copy(inbox = mutable.value.inbox.map { if (it.recipientId == recipient) it.copy(read = true) else it }); write(value); mutable.value = value } }
    /**
     * Blocks a second application with the same type and phone unless the earlier one was
     * REJECTED; require throws before anything is written.
     */
    override suspend fun submitPartnerApplication(application: PartnerApplication) = withContext(Dispatchers.IO) { mutex.withLock { require(mutable.value.partnerApplications.none { it.type == application.type && it.phone == application.phone && it.status != ApplicationStatus.REJECTED }) { "يوجد طلب سابق بهذا الرقم لهذا النوع" }; val value = mutable.value.copy(partnerApplications = mutable.value.partnerApplications + application); write(value); mutable.value = value } }
    /**
     * Only a PENDING application can be reviewed, so reviewing the same id twice throws on the
     * second call.
     */
    override suspend fun reviewPartnerApplication(id: String, status: ApplicationStatus) = withContext(Dispatchers.IO) { require(status != ApplicationStatus.PENDING); mutex.withLock { require(mutable.value.partnerApplications.any { it.id == id && it.status == ApplicationStatus.PENDING }) { "الطلب غير موجود أو تمت مراجعته"}; val value = mutable.value.copy(partnerApplications = mutable.value.partnerApplications.map { if (it.id == id) it.copy(status = status) else it }); write(value); mutable.value = value } }
    override suspend fun reset() = withContext(Dispatchers.IO) { mutex.withLock { val value = DemoSeed.create(System.currentTimeMillis()); write(value); mutable.value = value } }

    /**
     * failWrite discards the partial file and keeps the previous contents; rethrowing stops the
     * caller from publishing a state that was not saved.
     */
    private fun write(state: DemoState) {
        val stream = file.startWrite()
        try {
            stream.write(StateCodec.encode(state).toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }
}
