/*
 * Wraps a GATT value tagged with a GattUuid type. ByteRequest keeps its own copy of the bytes and
 * has no characteristic. CharacteristicRequest reads and writes the value held by a wrapped
 * BluetoothGattCharacteristic.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public interface Request {
    GattUuid getType();
    void setValue(byte[] value);
    BluetoothGattCharacteristic getCharacteristic();
    byte[] getValue();

    class ByteRequest implements Request {
        private final GattUuid type;
        private byte[] value;

        public ByteRequest(GattUuid type) {
            this.type = type;
        }

        @Override
        public GattUuid getType() {
            return type;
        }

        @Override
        public void setValue(byte[] value) {
            // Copies element by element, so later changes to the caller's array do not reach this
            // request. getValue returns null until this has been called.
            this.value = new byte[value.length];
            for (int i = 0; i < value.length; i++) {
                this.value[i] = value[i];
            }
        }

        @Override
        public BluetoothGattCharacteristic getCharacteristic() {
            return null;
        }

        @Override
        public byte[] getValue() {
            return this.value;
        }
    }

    class CharacteristicRequest implements Request {
        private final GattUuid type;
        private final BluetoothGattCharacteristic characteristic;

        public CharacteristicRequest(GattUuid type, BluetoothGattCharacteristic characteristic) {
            this.type = type;
            this.characteristic = characteristic;
        }

        @Override
        public GattUuid getType() {
            return type;
        }

        @Override
        public void setValue(byte[] value) {
            // Writes through to the wrapped characteristic, so the change is visible to anyone
            // else holding it.
            this.characteristic.setValue(value);
        }

        @Override
        public BluetoothGattCharacteristic getCharacteristic() {
            return this.characteristic;
        }

        @Override
        public byte[] getValue() {
            return this.characteristic.getValue();
        }
    }
}
