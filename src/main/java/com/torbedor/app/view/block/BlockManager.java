package com.torbedor.app.view.block;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.torbedor.app.shortvideo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The blocks of one view (a scene, or one page of it) and the data they share. Objects not found
 * here are looked up in the parent manager; keyed values are this manager's own.
 */
public class BlockManager extends Block {
    @Nullable
    private final BlockManager parent;
    private final Map<Class<?>, Object> objects = new LinkedHashMap<>();
    private final Map<String, BehaviorSubject<Object>> values = new HashMap<>();
    private final List<Block> blocks = new ArrayList<>();

    private BlockManager(View view, @Nullable BlockManager parent) {
        this.view = view;
        this.parent = parent;
    }

    /** The manager of [view], made (under [parent]) the first time it is asked for. */
    public static BlockManager of(View view, @Nullable BlockManager parent) {
        Object tag = view.getTag(R.id.vod_block_manager);
        if (tag instanceof BlockManager) return (BlockManager) tag;
        BlockManager manager = new BlockManager(view, parent);
        view.setTag(R.id.vod_block_manager, manager);
        return manager;
    }

    @Nullable
    @Override
    public <T> T getData(Class<T> c) {
        Object exact = objects.get(c);
        if (exact != null) return c.cast(exact);
        for (Object obj : objects.values()) {
            if (c.isInstance(obj)) return c.cast(obj);
        }
        return parent == null ? null : parent.getData(c);
    }

    @Override
    public void putData(Object obj) {
        objects.put(obj.getClass(), obj);
    }

    /** A null value is not kept: observers keep the last value they had. */
    @Override
    public void putData(String key, @Nullable Object value) {
        if (value != null) subject(key).onNext(value);
    }

    @Override
    public <T> Observable<T> getObservable(String key, @Nullable Class<T> c) {
        Class<?> type = c == null ? Object.class : boxed(c);
        return subject(key).filter(type::isInstance).map(value -> {
            @SuppressWarnings("unchecked") T t = (T) value;
            return t;
        });
    }

    /** Adds [block]: its view goes into this manager's view, when that is a ViewGroup. */
    public void addBlock(@Nullable Block block) {
        if (block == null) return;
        block.manager = this;
        blocks.add(block);
        if (block.createAsync() && view != null) {
            view.post(() -> create(block));
        } else {
            create(block);
        }
    }

    @Override
    public void onDestroy() {
        for (Block block : blocks) block.onDestroy();
        blocks.clear();
    }

    private void create(Block block) {
        ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : null;
        LayoutInflater inflater = getContext() == null ? null : LayoutInflater.from(getContext());
        View blockView = block.onCreateView(inflater, group);
        block.view = blockView;
        if (blockView != null && group != null && blockView.getParent() == null) group.addView(blockView);
        block.onViewCreated();
    }

    private BehaviorSubject<Object> subject(String key) {
        BehaviorSubject<Object> subject = values.get(key);
        if (subject == null) {
            subject = BehaviorSubject.create();
            values.put(key, subject);
        }
        return subject;
    }

    private static Class<?> boxed(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        return Object.class;
    }
}
