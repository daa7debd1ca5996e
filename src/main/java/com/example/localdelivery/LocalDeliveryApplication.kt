package com.example.localdelivery

import android.app.Application
import com.example.localdelivery.data.CloudRepository
import com.example.localdelivery.data.DeliveryRepository
import com.example.localdelivery.data.LocalRepository
import com.example.localdelivery.data.RepositoryOwner

/**
 * Hands AppViewModel its repository: the shared cloud one, or the on-device one when the
 * use_local_repository setting (res/values/settings.xml) is on.
 */
open class LocalDeliveryApplication : Application(), RepositoryOwner {
    override fun createRepository(): DeliveryRepository =
        if (resources.getBoolean(R.bool.use_local_repository)) LocalRepository(this) else CloudRepository(this)
}
