public final class IntBuffer {
  int[] data;
  int offset;
  int limit = 0;

  public IntBuffer() {
    this.offset = 0;
    this.data = null;
  }

  public final void setBuffer(int[] buffer, int offset, int len) {
    this.data = buffer;
    this.offset = offset;
    this.limit = len;
  }
}
