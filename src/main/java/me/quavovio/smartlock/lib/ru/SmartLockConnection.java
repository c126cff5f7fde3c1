package me.quavovio.smartlock.lib.ru;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class SmartLockConnection extends BluetoothGattCallback {
	/**
	 * Disconnect status codes treated as a normal disconnect rather than a failure.
	 */
	static final int GATT_CONN_TIMEOUT = 8;
	static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22;
	
	static public final UUID KeyFiServiceUUID = UUID.fromString("466AB9A5-8129-5B97-5841-69C124FBA0DF");
	static public final UUID DataTransmitterUUID = UUID.fromString("CAB18634-6B0F-1AB7-E047-A3DDDD6730DF");
	static public final UUID[] DataReceiverUUIDs = new UUID[] {
		UUID.fromString("6AD0EEFC-7279-B0A7-5748-E8921F9481AD"),
		UUID.fromString("7F93C949-AC1D-5D92-ED4A-240625A47AB2"),
		UUID.fromString("48ECF5DB-98C2-D299-534C-6258899DFA84"),
		UUID.fromString("687053A8-A2B8-3087-174B-B5D3BF8A06B6")
	};
	static public final UUID DeviceInformationServiceUUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
	static public final UUID ModelNumberUUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
	static public final UUID FirmwareRevisionUUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

	enum ConnectionStatus {
		Connected,
		Disconnected,
		Failed
	}

	SmartLock	mSmartLock;
	BluetoothGatt mGatt;
	
	BluetoothGattCharacteristic	mModelNumberCharacteristic;
	BluetoothGattCharacteristic	mFirmwareRevisionCharacteristic;
	BluetoothGattCharacteristic	mDataTransmitterCharacteristic;
	BluetoothGattCharacteristic[] mDataReceiverCharacteristics;
	
	ConnectionStatus mConnectionStatus = ConnectionStatus.Disconnected;
	Object mConnectionLock = new Object();
	
	boolean mDiscovered = false;
	Object mDiscoveryLock = new Object();
	
	int mReadModelNumberStatus = BluetoothGatt.GATT_FAILURE;
	Object mReadModelNumberLock = new Object();
	String mModelNumber;
	
	int mReadFirmwareRevisionStatus = BluetoothGatt.GATT_FAILURE;
	Object mReadFirmwareRevisionLock = new Object();
	String mFirmwareRevision;
	
	int mWriteCommandStatus = BluetoothGatt.GATT_FAILURE;
	Object mWriteCommandLock = new Object();
	
	ByteBuffer mReadResponseBuffer = null;
	int mNextResponsePacketNumber = 0;
	int mTotalResponsePackets = 0;
	Object mReadResponseLock = new Object();
	
	public SmartLockConnection(SmartLock smartLock) {
		mSmartLock = smartLock;
	}
	
	public SmartLock getSmartLock() {
		return mSmartLock;
	}
	
	public UUID getSmartLockID() {
		return mSmartLock.getSmartLockID();
	}
	
	// called when a connection status changes
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Every failure path also clears discovery so waiters in discoverServices wake and see
		// false.
		switch (newState) {
		case BluetoothProfile.STATE_CONNECTED:
			switch (status) {
			case BluetoothGatt.GATT_SUCCESS:
				notifyConnectionStatus(ConnectionStatus.Connected);
				break;
				
			default:
				notifyConnectionStatus(ConnectionStatus.Failed);
				notifyDiscoveryStatus(false);
				break;
			}
			break;
			
		case BluetoothProfile.STATE_DISCONNECTED:
			switch (status) {
			case BluetoothGatt.GATT_SUCCESS:
			case GATT_CONN_TIMEOUT:
			case GATT_CONN_TERMINATE_LOCAL_HOST:
				notifyConnectionStatus(ConnectionStatus.Disconnected);
				notifyDiscoveryStatus(false);
				break;

			default:
				notifyConnectionStatus(ConnectionStatus.Failed);
				notifyDiscoveryStatus(false);
				break;
			}
			break;
			
		default:
			break;
		}
	}

	// Attempts to open a connection to the remote device and block until the connection completes or times out.
	// Throws SmartLockNoResponseException if the connection times out.
	// Throws SmartLockBadResponseException if the connection fails.
	public void connect(Context context, long timeout) throws SmartLockException {
		
		if (isConnected()) {
			return;
		}
		
        // Holding this lock across wait releases it, letting notifyConnectionStatus set the state
        // and wake this thread.
        synchronized (mConnectionLock) {
			try {
				// get the device's bluetooth adapter
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        	if (adapter == null || adapter.isEnabled() == false) {
	        		throw new SmartLockNoResponseException();
	        	}
	        	
	        	// get the remote device for this smart lock
				BluetoothDevice device = adapter.getRemoteDevice(mSmartLock.getBluetoothAddress());

				// close any existing connection
				if (mGatt != null) {
					mGatt.close();
					mGatt = null;
					mConnectionStatus = ConnectionStatus.Disconnected;
					mDiscovered = false;
				}
				
				// open a new connection to the remote device
				mGatt = device.connectGatt(context, false, this);
				if (mGatt == null) {
					throw new SmartLockBadResponseException(SmartLockError.Failed);
				}
				
				// The callback may already have fired while this thread held the lock, so wait
				// only if not yet connected.
				if (mConnectionStatus != ConnectionStatus.Connected) {
					// wait for the connection to complete
					mConnectionLock.wait(timeout);
				}
				
				// interpret the connection status
				switch (mConnectionStatus) {
				case Connected:
					break;
					
				case Failed:
					throw new SmartLockBadResponseException(SmartLockError.Failed);
					
				default:
					throw new SmartLockNoResponseException();
				}
            	
            } catch(SmartLockException se) {
            	throw se;
            	
            } catch(Exception e) {
            	throw new SmartLockNoResponseException();
            }
        }
	}
	
	// Attempts to disconnect the existing connection to the remote device and block 
	// until the disconnection completes or times out.
	// Returns true if the disconnection was successful or there was no connection.
	// Returns false of the disconnection failed or timed out.
	public boolean disconnect(long timeout) {
		boolean success = true;
		
        synchronized (mConnectionLock) {
			// The handle is always closed and state reset in finally, even if the disconnect timed
			// out.
			if (mGatt != null) {
				try {
					// attempt to disconnect the remote device
					mGatt.disconnect();
					
					if (mConnectionStatus == ConnectionStatus.Connected) {
						// wait for the disconnection to complete
						mConnectionLock.wait(timeout);
					}
					
			    	// interpret the connection status
			    	switch (mConnectionStatus) {
			    	case Disconnected:
			    		break;
			    		
			    	default:
			    		success = false;
			    		break;
			    	}
				} catch (Exception e) {
					success = false;
				} finally {
	    			mGatt.close();
					mGatt = null;
					mConnectionStatus = ConnectionStatus.Disconnected;
					mDiscovered = false;
				}
			}
		}
		
		return success;
	}
	
	// Checks if the smart lock is connected.
	//	Returns true if the smart lock is connected.
	// Returns false if the smart lock is not connected.
	public boolean isConnected() {
        synchronized (mConnectionLock) {
        	return mConnectionStatus == ConnectionStatus.Connected;
        }
	}
	
	// called when a connection status changes
	void notifyConnectionStatus(ConnectionStatus status) {
		synchronized (mConnectionLock) {
			mConnectionStatus = status;
			mConnectionLock.notifyAll();
		}
	}
	
	// called when services are discovered on the remote device
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		notifyDiscoveryStatus(status == BluetoothGatt.GATT_SUCCESS);
	}
	
	// Attempts to discover services available on the remote device and block until the discovery completes or times out.
	// Returns true if the discovery was successful.
	// Returns false of the discovery failed or timed out.
	public boolean discoverServices(long timeout) {
		boolean success = false;
		
		if (isConnected() == false) {
			// not connected so discovery cannot occur
			return false;
		}
		
        synchronized (mDiscoveryLock) {
        	// mDiscovered is also set false by callbacks, so true here means the characteristics
        	// below are still valid.
        	if (mDiscovered) {
        		// already discovered
        		return true;
        	}
        	
        	try {
        		// initiate discovery of services on the remote device
        		if (mGatt.discoverServices()) {
        			// discovery sequence initiated
        			// wait for the discovery sequence to complete
        			mDiscoveryLock.wait(timeout);
        			
        			// logically, the discovery sequence should be completed by now
        		} else {
	        		// discovery sequence failed to initiate
	        		return false;
        		}
        		
        		// check the discovery status to see if all services are available
        		if (mDiscovered == false) {
        			// missing of one or more services after discovery
        			return false;
        		}
        		
        		// get all of the interesting services
        		BluetoothGattService keyfiService = mGatt.getService(KeyFiServiceUUID);
        		mDataReceiverCharacteristics = new BluetoothGattCharacteristic[DataReceiverUUIDs.length];
        		for (int i = 0; i < DataReceiverUUIDs.length; i++) {
    				mDataReceiverCharacteristics[i] = keyfiService.getCharacteristic(DataReceiverUUIDs[i]);
        		}
        		mDataTransmitterCharacteristic = keyfiService.getCharacteristic(DataTransmitterUUID);
        		// Response packets arrive only via notifications on the transmitter, so discovery
        		// fails if they cannot be enabled.
        		if (mGatt.setCharacteristicNotification(mDataTransmitterCharacteristic, true))
        		{
        			BluetoothGattService deviceInfoService = mGatt.getService(DeviceInformationServiceUUID);
            		mModelNumberCharacteristic = deviceInfoService.getCharacteristic(ModelNumberUUID);
            		mFirmwareRevisionCharacteristic = deviceInfoService.getCharacteristic(FirmwareRevisionUUID);
            		
            		// discovery completed successfully
            		mDiscovered = true;
            		success = true;
        		}
        		
        	} catch (Exception e) {
        		// discovery failed
        	}
        }
		
		return success;
	}
	
	// Checks if the smart lock is discovered.
	//	Returns true if the smart lock is discovered.
	// Returns false if the smart lock is not discovered.
	public boolean isDiscovered() {
        synchronized (mDiscoveryLock) {
        	return mDiscovered;
        }
	}
	
	// called when a the discovery status changes
	void notifyDiscoveryStatus(boolean discovered) {
		synchronized (mDiscoveryLock) {
			mDiscovered = discovered;
			mDiscoveryLock.notifyAll();
		}
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Characteristics are matched by identity, so these fields must hold the objects returned
		// by discovery.
		if (characteristic == mModelNumberCharacteristic) {
			synchronized (mReadModelNumberLock) {
				mReadModelNumberStatus = status;
				if (mReadModelNumberStatus == BluetoothGatt.GATT_SUCCESS) {
					mModelNumber = new String(characteristic.getValue());
				} 
				mReadModelNumberLock.notifyAll();
				return;
            }
			
		} else if (characteristic == mFirmwareRevisionCharacteristic) {
			synchronized (mReadFirmwareRevisionLock) {
				mReadFirmwareRevisionStatus = status;
				if (mReadFirmwareRevisionStatus == BluetoothGatt.GATT_SUCCESS) {
					mFirmwareRevision = new String(characteristic.getValue());
				}
				mReadFirmwareRevisionLock.notifyAll();
				return;
            }
		}
	}
	
	// Attempts to read the remote device's Model Number and block until the read completes or times out.
	// Returns the Model Number.
	// Returns null if the read failed or timed out.
	public String readModelNumber(long timeout) {
		String modelNumber = null;
		
		if (isDiscovered() == false) {
			// not discovered so read cannot occur
			return null;
		}

        synchronized (mReadModelNumberLock) {
         	// initiate reading the remote device's Model Number characteristic
        	try {
	        	mReadModelNumberStatus = BluetoothGatt.GATT_FAILURE;
	        	if (mGatt.readCharacteristic(mModelNumberCharacteristic)) {
	        		// read sequence initiated
	            	// wait for the read sequence to complete
	        		mReadModelNumberLock.wait(timeout);
	
            		// check the read status to see if it was successful
            		if (mReadModelNumberStatus == BluetoothGatt.GATT_SUCCESS) {
            			modelNumber =  mModelNumber;
                	}
	        		
	        	} else {
	        		// read sequence failed to initiate
	        	}
	        	
        	} catch (Exception e) {
        		// read failed
        	}
        }
 		
		return modelNumber;
	}
	
	// Attempts to read the remote device's Firmware Revision and block until the read completes or times out.
	// Returns the Firmware Revision.
	// Returns null if the read failed or timed out.
	public String readFirmwareRevision(long timeout) {
		String firmwareRevision = null;
		
		if (isDiscovered() == false) {
			// not discovered so read cannot occur
			return null;
		}

        synchronized (mReadFirmwareRevisionLock) {
         	// initiate reading the remote device's Firmware Revision characteristic
        	try {
	        	mReadFirmwareRevisionStatus = BluetoothGatt.GATT_FAILURE;
	        	if (mGatt.readCharacteristic(mFirmwareRevisionCharacteristic)) {
	        		// read sequence initiated
	            	// wait for the read sequence to complete
	        		mReadFirmwareRevisionLock.wait(timeout);
	
            		// check the read status to see if it was successful
            		if (mReadFirmwareRevisionStatus == BluetoothGatt.GATT_SUCCESS) {
            			firmwareRevision =  mFirmwareRevision;
                	}
	        		
	        	} else {
	        		// read sequence failed to initiate
	        	}
	        	
        	} catch (Exception e) {
        		// read failed
        	}
        }
 		
		return firmwareRevision;
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
		// Every write completion is reported here regardless of which characteristic was written.
		synchronized (mWriteCommandLock) {
        	mWriteCommandStatus = status;
			mWriteCommandLock.notifyAll();
			return;
        }
	}
	
	// Splits the command into 20 byte packets (1 header byte + 19 data bytes) and writes them
	// round-robin to the data receiver characteristics.
	// Returns true if all packets were written successfully.
	public boolean writeCommand(ByteBuffer commandBuffer, long timeout) {
		boolean success = false;
		
		if (isDiscovered() == false) {
			// not discovered so write cannot occur
			return false;
		}

        synchronized (mWriteCommandLock) {
         	// initiate writing the command
        	try {
        		// Ceiling division into 19-byte payloads; 40 bytes gives (40 + 18) / 19 = 3
        		// packets.
        		int totalPackets = ((commandBuffer.remaining() + 18) / 19);
        		int remainingPackets = totalPackets;

    			// The same 20-byte array is reused, so a short last packet carries leftover bytes
    			// from the previous one after its data.
    			final byte[] buffer = new byte[20];
    			
    			int packetNumber = 0;
                while (remainingPackets > 0) {
	    			// Packets rotate across the receiver characteristics; with 4 receivers, packet
	    			// 5 goes back to the first.
	    			for (int r = 0; (r < mDataReceiverCharacteristics.length) && (remainingPackets > 0); r++) {
	    				int length = commandBuffer.remaining();
	    				if (length > 19) {
	    					length = 19;
	    				}
	    				
	    				// The first header sets the top bit with the packet count, so at most 127
	    				// packets fit; later headers carry the index.
	    				if (packetNumber == 0) {
	    					buffer[0] = (byte)(0x80 | totalPackets);
	    				} else {
	    					buffer[0] = (byte)packetNumber;
	    				}
	    				commandBuffer.get(buffer, 1, length);
		 			mDataReceiverCharacteristics[r].setValue(buffer);
		
	    	        	// initiate writing the remote device's data receiver characteristics
			        	mWriteCommandStatus = BluetoothGatt.GATT_FAILURE;
			        	if (mGatt.writeCharacteristic(mDataReceiverCharacteristics[r])) {
			        		// write sequence initiated
			            	// wait for the write sequence to complete
			        		mWriteCommandLock.wait(timeout);
			
		            		// check the write status to see if it was successful
		            		if (mWriteCommandStatus == BluetoothGatt.GATT_SUCCESS) {
		            			packetNumber++;
		            			remainingPackets--;
		        			} else {
		        				// write failed
		        				return false;
		        			}
			        	} else {
			        		// write sequence failed to initiate
			        		return false;
			        	}
	    			}
                }
                
                // the command was transmitted successfully
            	success = true;
	        		
        	} catch (Exception e) {
        		// write failed
        	}
        }
 		
		return success;
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (characteristic == mDataTransmitterCharacteristic) {
			byte[] bytes = characteristic.getValue();
			// Packets with only a header byte or less are dropped.
			if (bytes.length > 1) {
				synchronized (mReadResponseLock) {
					// A null buffer means no readResponse is waiting, so notifications are
					// discarded.
					if (mReadResponseBuffer != null) {
						// notification is from the remote device's data transmitter 
						// and we are ready to process it
						int packetNumber = (int)(bytes[0] & 0xFF); 
						// A header with the top bit set starts a response, giving the total count
						// in the low 7 bits and resetting the index to 0.
						if ((packetNumber & 0x80) != 0)
						{
							// first packet of response, contains the total number of packets in the
							// low 7 bits
							mTotalResponsePackets = (int)(packetNumber & 0x7f);
							packetNumber = 0;
						} else if (packetNumber != mNextResponsePacketNumber) {
							// missed a packet, wake up the reader
							mReadResponseLock.notify();
							return;
						}
						
						// put the data into the buffer and update the packet sequence
						mReadResponseBuffer.put(bytes, 1, bytes.length - 1);
						mNextResponsePacketNumber = packetNumber + 1;
	                	if (mNextResponsePacketNumber == mTotalResponsePackets) {
	                		// got all the packets, no need to wait anymore
	                		mReadResponseLock.notify();
	                	}
					}
				}
			}
		}
	}
	
	// Attempts to read a response from the smart lock and block until it is received or the operation times out.
	// Returns a valid response buffer if successful.
	// Returns null if the read failed or timed out.
	public ByteBuffer readResponse(long timeout) {
		ByteBuffer responseBuffer = null;
		
		if (isDiscovered() == false) {
			// not discovered so read cannot occur
			return responseBuffer;
		}

        synchronized (mReadResponseLock) {
         	// initiate reading the remote device's receiver characteristic
        	try {
        		// Allocating the buffer is what enables onCharacteristicChanged to accept packets,
        		// so it must happen before waiting.
        		mReadResponseBuffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        		mReadResponseLock.wait(timeout);
        		// Success is judged only by the packet count, so a wake on a missed packet or a
        		// timeout returns null unless all arrived.
        		if (mNextResponsePacketNumber == mTotalResponsePackets) {
        			responseBuffer = mReadResponseBuffer;
        			mReadResponseBuffer = null;
        			responseBuffer.flip();
        			// The first two bytes are a little-endian length; the limit trims the padding
        			// after it, e.g. length 5 leaves 5 bytes after the prefix.
        			int packetLength = responseBuffer.getShort();
        			responseBuffer.limit(responseBuffer.position() + packetLength);
        		} else {
        			mReadResponseBuffer = null;
        		}
        	} catch (Exception e) {
        		responseBuffer = null;
        	}
        	
        }
 		
		return responseBuffer;
	}
	
	
}
