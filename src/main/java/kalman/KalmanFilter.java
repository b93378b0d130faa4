/*
 * A linear Kalman filter over Matrix2 that keeps the state estimate and its covariance between
 * calls. Each step calls predict, which carries statePost and errorCovPost forward through the
 * transition matrix, and then correct, which blends a measurement into that prediction. Because
 * correct reads statePre and errorCovPre, it must follow a predict. The defaults are built from
 * Matrix2.identity for the transition and measurement matrices, diagonals of 1e-3 for process
 * noise and 1e-1 for measurement noise, and an identity initial covariance.
 */
package kalman;

import matrix.Matrix2;

public class KalmanFilter
{
	
	int stateDim;
	int measDim;
	int controlDim;
	
	Matrix2 statePre;           //!< predicted state (x'(k)): x(k)=A*x(k-1)+B*u(k)
	Matrix2 statePost;          //!< corrected state (x(k)): x(k)=x'(k)+K(k)*(z(k)-H*x'(k))
	Matrix2 transitionMatrix;   //!< state transition matrix (A)
	Matrix2 processNoiseCov;    //!< process noise covariance matrix (Q)
	Matrix2 measurementMatrix;  //!< measurement matrix (H)
	Matrix2 measurementNoiseCov;//!< measurement noise covariance matrix (R)
	Matrix2 errorCovPre;        //!< priori error estimate covariance matrix (P'(k)): P'(k)=A*P(k-1)*At + Q
	Matrix2 errorCovPost;       //!< posteriori error estimate covariance matrix (P(k)): P(k)=(I-K(k)*H)*P'(k)

	Matrix2 gain;    //!< Kalman gain matrix (K(k)): K(k)=P'(k)*Ht*inv(H*P'(k)*Ht+R)
	Matrix2 controlMatrix;      //!< control matrix (B) (not used if there is no control)

	/**
	 * Work matrices sized by the constructor; predict and correct replace them with each new
	 * result.
	 */
	Matrix2 tempFP, innovationCov, tempHP, tempK, innovation;

	
	public KalmanFilter(int dynamParams, int measureParams)
	{
		this(dynamParams, measureParams, 0);
	}

	public KalmanFilter(int dynamParams, int measureParams, int controlParams)
	{
		// A negative control count means one control per state, and zero means none, which leaves
		// controlMatrix null.
		if( dynamParams <= 0 || measureParams <= 0 )
			throw new IllegalArgumentException("Kalman filter: Illegal dimensions.");
		if( controlParams < 0 )
			controlParams = dynamParams;
		
		stateDim = dynamParams; 
		measDim = measureParams; 
		controlDim = controlParams;

		statePre = new Matrix2(stateDim,1);
		statePost = new Matrix2(stateDim,1);
		transitionMatrix = Matrix2.identity(stateDim, stateDim);
		
		processNoiseCov = Matrix2.diagonal(stateDim, stateDim,1e-3);
		measurementMatrix = Matrix2.identity(measDim, stateDim);
		measurementNoiseCov = Matrix2.diagonal(measDim, measDim,1e-1);
		
		errorCovPre = new Matrix2(stateDim, stateDim);
		errorCovPost = Matrix2.identity(stateDim, stateDim);
		gain = new Matrix2(stateDim, measDim);
		
		controlMatrix = controlDim > 0 ? new Matrix2(stateDim, controlDim) : null;
		
		tempFP = new Matrix2(stateDim, stateDim);
		tempHP = new Matrix2(measDim, stateDim);
		innovationCov = new Matrix2(measDim, measDim);
		tempK = new Matrix2(measDim, stateDim);
		innovation = new Matrix2(measDim, 1);
	}

	public Matrix2 predict() { return predict(null); }
	public Matrix2 predict(Matrix2 control)
	{
		statePre = transitionMatrix.times(statePost);
		
		// Control is applied only when a control dimension was set; the two-argument constructor
		// sets none, so any control passed is then ignored.
		if( control != null && controlDim > 0 ) 
			statePre = controlMatrix.multiplyAdd( control, statePre, 1.0, 1.0 );
		
		 // Error caused by controlMatrix is not modelled.
		tempFP = transitionMatrix.times(errorCovPost);
		// Gives P' = A·P·Aᵀ + Q, the formula in the errorCovPre field comment.
		errorCovPre = tempFP.multiplyAdd( transitionMatrix.transpose(), processNoiseCov, 1.0, 1.0);
		return statePre;
	}
	
	public Matrix2 getErrorCovPost() {
		return errorCovPost;
	}
	
	public Matrix2 correct( Matrix2 measurement) {
		// tempHP holds H·P', and innovationCov becomes H·P'·Hᵀ + R.
		tempHP = measurementMatrix.times(errorCovPre);
		innovationCov = tempHP.multiplyAdd( measurementMatrix.transpose(), measurementNoiseCov, 1.0, 1.0 );

		// innovationCov is solved against H·P' rather than inverted; transposing that result gives
		// the gain formula of the field comment when P' and innovationCov are symmetric.
		tempK = innovationCov.solve(tempHP);
		gain = tempK.transpose();
		// The innovation is z − H·x', the measurement minus the predicted measurement.
		innovation = measurementMatrix.multiplyAdd(statePre, measurement, -1.0, 1.0);
		statePost = gain.multiplyAdd( innovation, statePre, 1.0, 1.0 );
		// P = P' − K·H·P', which is the field comment's (I − K·H)·P' multiplied out.
		errorCovPost = gain.multiplyAdd( tempHP, errorCovPre, -1.0, 1.0 );
		return statePost;
	}

	/**
	 * Stored by reference, and used from the next predict onward.
	 */
	public void setTransitionMatrix(Matrix2 transitionMatrix) {
		this.transitionMatrix = transitionMatrix;
	}

	public void setErrorCovPost(Matrix2 errorCovPost) {
		this.errorCovPost = errorCovPost;
	}	
	
	
}
