package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义一个通用的实例池
 * Factory helper class.
 */
public final class FactoryPools {


    private FactoryPools() {}

    /**
     * 创建一个可回收的池
     * Returns a new {@link androidx.core.util.Pools.Pool},
     * Poolable 实现
     * @param factory The {@link com.bumptech.glide.util.pool.FactoryPools.Factory} that will be used to create new instances when the pool is empty.
     * @param size The maximum number of objects the pool will keep in memory.
     * @param <T> The type of object that will be managed by the pool.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, @NonNull Factory<T> factory) {
        return wrapPool(new Pools.SynchronizedPool<T>(size), factory);
    }

    /**
     * 创建一个默认的list对象池
     * Returns a new {@link androidx.core.util.Pools.Pool} with a default maximum size that can be used to create and
     * reuse Lists.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        final int defaultMaxListReuse = 20;
        return createListPool(defaultMaxListReuse);
    }

    /**
     * Returns a new {@link androidx.core.util.Pools.Pool} that can be used to reuse Lists.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int size) {
        Pools.Pool<List<T>> pool = new Pools.SynchronizedPool<>(size);
        //通过工厂模式创建Pool
        Factory<List<T>> factory = new Factory<List<T>>() {
            @NonNull
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        };

        Resetter<List<T>> resetter = new Resetter<List<T>>() {
            @Override
            public void reset(@NonNull List<T> object) {
                object.clear();
            }
        };
        return createPool(pool, factory, resetter);
    }

    @NonNull
    private static <T extends Poolable> Pools.Pool<T> wrapPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
        return createPool(pool, factory, FactoryPools.<T>getNoopResetter());
    }

    /**
     * 通过静态代理模式生成相同的pool同步池，实际实现由前者提供
     */
    @NonNull
    private static <T> Pools.Pool<T> createPool(@NonNull Pools.Pool<T> pool,
                                                @NonNull Factory<T> factory,
                                                @NonNull Resetter<T> resetter)
    {
        return new FactoryPool<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    private static <T> Resetter<T> getNoopResetter() {
        return (Resetter<T>) noopResetter;
    }

    /**
     * 默认的重置器
     */
    private static final Resetter<Object> noopResetter =  new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
            // Do nothing.
        }
    };

    /**
     * 定义内部类，用于创建实体对象，可以用于给第三方库加入池的机制
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * 定义池中的重置动作
     */
    public interface Resetter<T> {
        void reset(@NonNull T object);
    }

    /**
     * 池中的实例对象必须实现这个可重复使用的接口
     * Allows an object to verify that it is not being recycled while inside the pool.
     * 定义一个检测器，可以检测是否被回收的状态
     */
    public interface Poolable {
        @NonNull
        StateVerifier getVerifier();
    }

    /**
     * 工厂池的具体实现，静态代理模式：
     * 本质上就是在原有的Pool基础上，增加了一个保证Factory和Resetter的模式；
     * 保证在构造这个类的时候需要传入足够的信息
     * 在查询过程中，按照原有的方案返回；
     * 如果没有，直接通过Factory产生一个，由同步池分配
     */
    private static final class FactoryPool<T> implements Pools.Pool<T> {

        private final Factory<T> factory;
        private final Resetter<T> resetter;
        private final Pools.Pool<T> pool;

        FactoryPool(@NonNull Pools.Pool<T> pool,
                    @NonNull Factory<T> factory,
                    @NonNull Resetter<T> resetter)
        {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            if (result instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable) result).getVerifier().setRecycled(false /*isRecycled*/);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            if (instance instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable) instance).getVerifier().setRecycled(true /*isRecycled*/);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    private static final String TAG = "FactoryPools";
}
