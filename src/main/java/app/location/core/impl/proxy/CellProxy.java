package app.location.core.impl.proxy;

import app.location.core.base.ServiceLocator;
import app.handler.ThreadLooper;
import app.location.core.base.provider.cell.CellListener;
import app.location.core.base.provider.cell.CellProvider;

import com.amap.location.support.bean.cell.AmapCell;

import java.util.List;

public class CellProxy extends ServiceProxy<CellProvider> implements CellProvider {
    private static final CellProxy instance = new CellProxy();

    private CellProxy() {
    }

    public static CellProxy getInstance() {
        return instance;
    }

    @Override
    public CellProvider createTarget() {
        // Runs under ServiceProxy's lock until it returns a non-null provider. A null result
        // leaves the proxy unresolved and makes the forwarding call throw NullPointerException.
        return resolveProvider();
    }

    public CellProvider resolveProvider() {
        return ServiceLocator.getProviders().getCellProvider();
    }

    @Override
    public int getCellType() {
        return getTarget().getCellType();
    }

    @Override
    public String getOperator() {
        return getTarget().getOperator();
    }

    @Override
    public int getSignalStrength() {
        return getTarget().getSignalStrength();
    }

    @Override
    public List<AmapCell> getCells() {
        return getTarget().getCells();
    }

    @Override
    public boolean isAvailable() {
        return getTarget().isAvailable();
    }

    @Override
    public int getNetworkType() {
        return getTarget().getNetworkType();
    }

    @Override
    public boolean register(CellListener listener, ThreadLooper looper) {
        return getTarget().register(listener, looper);
    }

    @Override
    public boolean unregister(CellListener listener) {
        return getTarget().unregister(listener);
    }
}
