package com.melnovio.common.utils;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.Request;
import okhttp3.Response;

public class CacheWrapper
{
    // Replaces the first static cache field of rxhttp.RxHttpPlugins with a delegate that turns unexpected errors into IOExceptions.
    public static void wrapCaches() {
        // Only fields declared directly on RxHttpPlugins are scanned, not inherited ones.
        final Field[] fields = rxhttp.RxHttpPlugins.class.getDeclaredFields();
        if (fields.length <= 0) {
            return;
        }
        final int length = fields.length;
        int i = 0;
        while (i < length) {
            final Field field = fields[i];
            // Only the first field assignable to rxhttp.wrapper.cahce.InternalCache is touched, and the method
            // returns after it whether the swap works or fails. A second call wraps the existing
            // CacheDelegate again, since it matches too.
            if (rxhttp.wrapper.cahce.InternalCache.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    // get(null) works only for a static field; an instance field throws here and
                    // is caught below.
                    final rxhttp.wrapper.cahce.InternalCache cache = (rxhttp.wrapper.cahce.InternalCache)field.get(null);
                    final CacheDelegate delegate = new CacheDelegate(cache);
                    field.set(null, delegate);
                    return;
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    return;
                }
            }
            ++i;
        }
    }
    
    /**
     * Null, or a disposable that is already disposed, is left alone; anything dispose() throws is
     * swallowed.
     */
    public static void dispose(final io.reactivex.disposables.Disposable disposable) {
        if (disposable == null) {
            return;
        }
        if (disposable.isDisposed()) {
            return;
        }
        try {
            disposable.dispose();
        }
        catch (Throwable t) {}
    }
    
    /**
     * Each method maps errors in its own way: put catches only AbstractMethodError, get
     * swallows everything, and the rest rethrow IOException as it is and wrap any other throwable.
     */
    private static class CacheDelegate implements rxhttp.wrapper.cahce.InternalCache
    {
        private final rxhttp.wrapper.cahce.InternalCache delegate;
        
        private CacheDelegate(final rxhttp.wrapper.cahce.InternalCache delegate) {
            this.delegate = delegate;
        }
        
        @Override
        public Response put(final Response response, final String s) throws IOException {
            try {
                return this.delegate.put(response, s);
            }
            catch (AbstractMethodError abstractMethodError) {
                // Hands back the incoming response unchanged; any other error propagates.
                return response;
            }
        }
        
        @Override
        public Response get(final Request request, final String s) throws IOException {
            try {
                return this.delegate.get(request, s);
            }
            catch (Throwable t) {
                // Every failure, IOException included, becomes a null result.
                return null;
            }
        }
        
        @Override
        public void remove(final String s) throws IOException {
            try {
                this.delegate.remove(s);
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (Throwable t) {
                throw new IOException(t);
            }
        }
        
        @Override
        public void removeAll() throws IOException {
            try {
                this.delegate.removeAll();
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (Throwable t) {
                throw new IOException(t);
            }
        }
        
        @Override
        public long size() throws IOException {
            try {
                return this.delegate.size();
            }
            catch (IOException ex) {
                throw ex;
            }
            catch (Throwable t) {
                throw new IOException(t);
            }
        }
    }
}
