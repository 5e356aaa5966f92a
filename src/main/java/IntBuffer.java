/**
 * Holds an int array together with its width and height; setBuffer replaces all three at once.
 */
public final class IntBuffer {
  int[] data;
  int width;
  int height = 0;

  public IntBuffer() {
    this.width = 0;
    this.data = null;
  }

  public final void setBuffer(int[] buffer, int width, int height) {
    this.data = buffer;
    this.width = width;
    this.height = height;
  }
}
