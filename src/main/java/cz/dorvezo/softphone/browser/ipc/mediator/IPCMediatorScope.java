/*
 * Holds what the native IPC mediator needs: a manager use case, an optional badge address and the
 * capability list. The constructor rejects a null use case or list with NullPointerException. The
 * getters return the stored values, with the badge wrapped in an Optional. The Builder collects
 * these values and, on build, ensures a DeviceInfo capability exists.
 */
package cz.dorvezo.softphone.browser.ipc.mediator;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.badge.BadgeAddress;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class IPCMediatorScope {
    @Nullable
    private final BadgeAddress mBadgeAddress;

    @NonNull
    private final List<IPCCapability> mIPCCapabilities;

    @NonNull
    private final ManagerUsecase mManagerUsecase;

    public IPCMediatorScope(
            @NonNull ManagerUsecase managerUsecase,
            @Nullable BadgeAddress badgeAddress,
            @NonNull List<IPCCapability> ipcCapabilities) {
        Objects.requireNonNull(managerUsecase, "ManagerUsecase must not be null");
        Objects.requireNonNull(ipcCapabilities, "IPC capabilities must not be null");
        mBadgeAddress = badgeAddress;
        mManagerUsecase = managerUsecase;
        mIPCCapabilities = ipcCapabilities;
    }

    @NonNull
    public ManagerUsecase getManagerUsecase() {
        return mManagerUsecase;
    }

    @NonNull
    public Optional<BadgeAddress> getBadgeAddress() {
        return Optional.ofNullable(mBadgeAddress);
    }

    @NonNull
    public List<IPCCapability> getIPCCapabilities() {
        // Returns the stored list itself, not a copy; NativeIPCMediator reads it in order.
        return mIPCCapabilities;
    }

    public static final class Builder {
        @NonNull
        private final Context mContext;

        @Nullable
        private BadgeAddress mBadgeAddress;

        /**
         * Not set until withManagerUsecase; build without it fails in the constructor's null
         * check.
         */
        @NonNull
        private ManagerUsecase mManagerUsecase;

        /**
         * Passed as-is to the built scope, so it becomes that scope's capability list.
         */
        @NonNull
        private final List<IPCCapability> mIPCCapabilities = new ArrayList<>();

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        @NonNull
        public Builder withManagerUsecase(@NonNull ManagerUsecase usecase) {
            mManagerUsecase = usecase;
            return this;
        }

        @NonNull
        public Builder withBadgeAddress(@Nullable BadgeAddress address) {
            mBadgeAddress = address;
            return this;
        }

        @NonNull
        public Builder withIPCCapability(@NonNull IPCCapability capability) {
            // Call order sets list order, which decides which capability of a type
            // NativeIPCMediator uses.
            mIPCCapabilities.add(capability);
            return this;
        }

        @NonNull
        public IPCMediatorScope build() {
            sanitizeSetup();
            return new IPCMediatorScope(mManagerUsecase, mBadgeAddress, mIPCCapabilities);
        }

        private void sanitizeSetup() {
            // Adds DefaultDeviceInfo only when no DeviceInfo was supplied, so
            // NativeIPCMediator.getPerformanceProfile finds one; a second build adds no duplicate.
            if (mIPCCapabilities.stream().noneMatch(IPCCapability.DeviceInfo.class::isInstance)) {
                mIPCCapabilities.add(new DefaultDeviceInfo(mContext));
            }
        }
    }
}
