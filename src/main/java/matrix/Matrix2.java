package matrix;

/**
 * Dense matrix of doubles. Every operation returns a new matrix and leaves its operands unchanged.
 */
public class Matrix2
{
	private final int rows;
	private final int cols;
	private final double[][] data;

	/** A rows x cols matrix of zeros. */
	public Matrix2(int rows, int cols)
	{
		this.rows = rows;
		this.cols = cols;
		this.data = new double[rows][cols];
	}

	/** A copy of the given rectangular array, one inner array per row. */
	public Matrix2(double[][] values)
	{
		this(values.length, values.length == 0 ? 0 : values[0].length);
		for (int r = 0; r < rows; r++)
			System.arraycopy(values[r], 0, data[r], 0, cols);
	}

	/** Ones on the main diagonal, zeros elsewhere; the matrix need not be square. */
	public static Matrix2 identity(int rows, int cols)
	{
		return diagonal(rows, cols, 1.0);
	}

	/** value on the main diagonal, zeros elsewhere. */
	public static Matrix2 diagonal(int rows, int cols, double value)
	{
		Matrix2 m = new Matrix2(rows, cols);
		for (int i = 0; i < Math.min(rows, cols); i++)
			m.data[i][i] = value;
		return m;
	}

	/** The identity matrix of this matrix's size. */
	public Matrix2 identity()
	{
		return identity(rows, cols);
	}

	public double get(int row, int col)
	{
		return data[row][col];
	}

	public void set(int row, int col, double value)
	{
		data[row][col] = value;
	}

	/** The matrix product this * b. */
	public Matrix2 times(Matrix2 b)
	{
		if (cols != b.rows)
			throw new IllegalArgumentException("Matrix2: " + rows + "x" + cols + " times " + b.rows + "x" + b.cols);
		Matrix2 result = new Matrix2(rows, b.cols);
		for (int r = 0; r < rows; r++)
			for (int k = 0; k < cols; k++)
			{
				double a = data[r][k];
				for (int c = 0; c < b.cols; c++)
					result.data[r][c] += a * b.data[k][c];
			}
		return result;
	}

	/** Every element multiplied by s. */
	public Matrix2 times(double s)
	{
		Matrix2 result = new Matrix2(rows, cols);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				result.data[r][c] = data[r][c] * s;
		return result;
	}

	public Matrix2 transpose()
	{
		Matrix2 result = new Matrix2(cols, rows);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				result.data[c][r] = data[r][c];
		return result;
	}

	/** alpha * (this * b) + beta * c, where c has the shape of the product. */
	public Matrix2 multiplyAdd(Matrix2 b, Matrix2 c, double alpha, double beta)
	{
		Matrix2 result = times(b);
		if (result.rows != c.rows || result.cols != c.cols)
			throw new IllegalArgumentException("Matrix2: cannot add a " + c.rows + "x" + c.cols + " matrix to a " + result.rows + "x" + result.cols + " product");
		for (int r = 0; r < result.rows; r++)
			for (int col = 0; col < result.cols; col++)
				result.data[r][col] = alpha * result.data[r][col] + beta * c.data[r][col];
		return result;
	}

	/**
	 * The X with this * X = b, for a square, non-singular matrix; Gaussian elimination with partial
	 * pivoting.
	 */
	public Matrix2 solve(Matrix2 b)
	{
		if (rows != cols || b.rows != rows)
			throw new IllegalArgumentException("Matrix2: cannot solve a " + rows + "x" + cols + " system for " + b.rows + "x" + b.cols);
		int n = rows;
		double[][] a = new Matrix2(data).data;
		double[][] x = new Matrix2(b.data).data;
		for (int p = 0; p < n; p++)
		{
			int max = p;
			for (int r = p + 1; r < n; r++)
				if (Math.abs(a[r][p]) > Math.abs(a[max][p]))
					max = r;
			if (a[max][p] == 0.0)
				throw new ArithmeticException("Matrix2: singular matrix");
			double[] t = a[p]; a[p] = a[max]; a[max] = t;
			t = x[p]; x[p] = x[max]; x[max] = t;
			for (int r = p + 1; r < n; r++)
			{
				double f = a[r][p] / a[p][p];
				for (int c = p; c < n; c++)
					a[r][c] -= f * a[p][c];
				for (int c = 0; c < b.cols; c++)
					x[r][c] -= f * x[p][c];
			}
		}
		for (int p = n - 1; p >= 0; p--)
			for (int c = 0; c < b.cols; c++)
			{
				double sum = x[p][c];
				for (int k = p + 1; k < n; k++)
					sum -= a[p][k] * x[k][c];
				x[p][c] = sum / a[p][p];
			}
		Matrix2 result = new Matrix2(n, b.cols);
		for (int r = 0; r < n; r++)
			result.data[r] = x[r];
		return result;
	}
}
