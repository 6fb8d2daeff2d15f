/*
 * Shared helpers for the table client: one turns a StorageException into an IOException that keeps
 * the error code and HTTP status, one pulls the next entity from a query iterator, and one reads a
 * single entity by the partition and row keys already set on a template entity. next and getEntity
 * report a missing entity as AzureTables.NotFoundException and other failures as IOException.
 * AzureTablesImpl relies on that split to decide whether to insert, skip or give up.
 */
package com.solrafen.aura.aztables;

import com.solrafen.aura.AzureTables;
import com.microsoft.windowsazure.services.core.storage.StorageException;
import com.microsoft.windowsazure.services.table.client.CloudTableClient;
import com.microsoft.windowsazure.services.table.client.TableOperation;
import com.microsoft.windowsazure.services.table.client.TableServiceEntity;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class AzureTablesHelper
{
    public static IOException toIOException(StorageException p_Ex)
    {
        // Message shape: a message "Busy" with code "ServerBusy" and status 503 becomes "Busy
        // error [ServerBusy] http status [503]", and the original exception stays as the cause.
        return new IOException(p_Ex.getMessage() + 
            " error [" + p_Ex.getErrorCode() + "] http status [" +
            p_Ex.getHttpStatusCode() + "]", p_Ex);
    }

    public static <T extends TableServiceEntity> T next(Iterator<T> p_Iterator,
            String p_UnknownMessage)
        throws IOException
    {
        try {
            // An exhausted iterator is reported as NotFoundException with the caller's message,
            // and getUsersWithPendingUsage ends its loop on it.
            if (!p_Iterator.hasNext())
                throw new AzureTables.NotFoundException(p_UnknownMessage);
            return p_Iterator.next();
        } catch (NoSuchElementException ex) {
            // The iterator can surface a request failure as NoSuchElementException. Its cause, if
            // any, is appended to the message and kept as the cause of the IOException.
            String msg = "Failure accessing azure tables";
            if (ex.getCause() != null)
                msg += ": " + ex.getCause().toString();
            throw new IOException(msg, ex.getCause());
        }
    }

    public static <T extends TableServiceEntity> T getEntity(
            CloudTableClient p_Client, T p_Entity, String p_Table)
        throws AzureTables.NotFoundException, IOException
    {
        // id is used only in NotFoundException messages; for example, partition "users" and row
        // "alice" give "users/alice".
        String id = p_Entity.getPartitionKey() + "/" + p_Entity.getRowKey();
        Class<? extends TableServiceEntity> entityClass = p_Entity.getClass();
        // The template's runtime class is passed so the result is built as that same type, which
        // is what makes the unchecked cast to T below hold.
        TableOperation op = TableOperation.retrieve(p_Entity.getPartitionKey(),
            p_Entity.getRowKey(), entityClass);
        try {
            @SuppressWarnings("unchecked")
            T entity = (T) p_Client.execute(p_Table, op).getResult();
            // A null result and a ResourceNotFound error are both reported as NotFoundException,
            // so callers handle only one kind of missing entity.
            if (entity == null)
                throw new AzureTables.NotFoundException(entityClass, id);
            return entity;
        } catch (StorageException ex) {
            if ("ResourceNotFound".equals(ex.getErrorCode()))
                throw new AzureTables.NotFoundException(entityClass, id);
            throw toIOException(ex);
        }
    }
}
